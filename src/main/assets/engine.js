// Archive helpers of both pages, and the background page's chat-completions request. Kept to
// what both a browser and Rhino run: no classes, async or spread.
var Engine = {
  load: function (snapshot) {
    var archive = snapshot.data ? JSON.parse(snapshot.data) : {};
    ['characters', 'conversations', 'groups', 'messages'].forEach(function (key) {
      if (!Array.isArray(archive[key])) archive[key] = [];
    });
    return archive;
  },
  live: function (message) { return !message.revoked && !message.deleted; },
  // The room whose newest message is the user's, the most recently written first; null if none.
  awaiting: function (archive) {
    var newest = {}, best = null;
    archive.messages.filter(Engine.live).forEach(function (message) {
      var seen = newest[message.roomId];
      if (!seen || message.at >= seen.at) newest[message.roomId] = message;
    });
    Object.keys(newest).forEach(function (room) {
      var message = newest[room];
      if (message.role === 'user' && (!best || message.at > best.at)) best = message;
    });
    return best ? best.roomId : null;
  },
  character: function (archive, id) {
    return archive.characters.filter(function (item) { return item.id === id; })[0];
  },
  group: function (archive, id) {
    return archive.groups.filter(function (item) { return item.id === id; })[0];
  },
  // A private room's id is its character's id; in a group the member after the last one that spoke.
  speaker: function (archive, roomId) {
    var group = Engine.group(archive, roomId);
    if (!group) return Engine.character(archive, roomId);
    var members = group.members || [];
    var spoke = archive.messages.filter(function (message) {
      return message.roomId === roomId && message.role === 'assistant' && Engine.live(message);
    }).pop();
    return Engine.character(archive, members[((spoke ? members.indexOf(spoke.characterId) : -1) + 1) % members.length]);
  },
  body: function (archive, roomId, speaker, config) {
    var group = Engine.group(archive, roomId);
    var messages = [{role: 'system', content: '你是' + speaker.name + '。' + (speaker.persona || '')
      + (group ? '你在群聊「' + group.name + '」里说话。' : '') + Stickers.prompt(config.stickers || [])}];
    archive.messages.filter(function (message) {
      return message.roomId === roomId && Engine.live(message);
    }).slice(-30).forEach(function (message) {
      var other = message.role === 'assistant' && message.characterId !== speaker.id
        && Engine.character(archive, message.characterId);
      var text = (other ? other.name + '：' : '') + (message.text || '');
      var media = message.media || {};
      if (media.kind === 'sticker') text += '[表情：' + media.label + ']';
      if (message.link) text += '\n\n链接 ' + message.link.url + ' 的正文：\n' + message.link.text;
      var content = text;
      if (media.kind === 'animation' && media.frames) {
        content = [{type: 'text', text: text || '[动图]'}].concat(media.frames.map(function (frame) {
          return {type: 'image_url', image_url: {url: frame}};
        }));
      }
      messages.push({role: message.role === 'user' || other ? 'user' : 'assistant', content: content});
    });
    return {model: config.model || '', messages: messages};
  }
};
