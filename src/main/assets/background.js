// The background run: answers the room that awaits a reply through XinBackground, or, in a
// diagnostic run, builds that request and sends and writes nothing.
var run = null;

window.onBackgroundResult = function (ok, text) {
  var content;
  try { content = JSON.parse(text).choices[0].message.content; } catch (error) { content = null; }
  if (!ok || !run || typeof content !== 'string' || !content.trim()) return XinBackground.finish('failed');
  var found = Stickers.find(content, run.config.stickers || []);
  var now = Date.now();
  var message = {id: 'm' + now.toString(36) + Math.random().toString(36).slice(2, 8), role: 'assistant',
    roomId: run.roomId, characterId: run.speaker.id, text: found ? found.text : content.trim(), at: now};
  if (found) message.media = {kind: 'sticker', label: found.sticker.label, url: found.sticker.url};
  run.archive.messages.push(message);
  var group = Engine.group(run.archive, run.roomId);
  XinBackground.publish(run.revision, JSON.stringify(run.archive), run.roomId,
    (group ? group.name + ' · ' : '') + run.speaker.name, message.text || '[表情]');
};

(function () {
  var config = JSON.parse(XinBackground.config());
  var snapshot = JSON.parse(XinBackground.snapshot());
  var archive = Engine.load(snapshot);
  var roomId = Engine.awaiting(archive);
  var speaker = roomId ? Engine.speaker(archive, roomId) : null;
  var body = speaker ? Engine.body(archive, roomId, speaker, config) : null;
  if (config.diagnostic) return XinBackground.finish('diagnostic_ready');
  if (!body) return XinBackground.finish('no_room_waiting');
  run = {config: config, revision: snapshot.revision, archive: archive, roomId: roomId, speaker: speaker};
  XinBackground.request(String(config.baseUrl || '').replace(/\/+$/, '') + '/chat/completions', JSON.stringify(body));
})();
