// Example steps for the start command (README), after examples/chat.js: what index.html does when
// the user picks examples/wave.gif (its Base64 goes to XinApp.gif, and the stills go with the
// message) and gives a link that PublicPage refuses.
window.waiting = 2;
window.xinDone = function (token, error, value) {
  window.waiting--;
  if (error) return console.log(token, 'refused:', error);
  var frames = JSON.parse(value).frames;
  console.log(token, 'stills:', frames.length, frames[0].slice(0, 40) + '…');
  var snapshot = JSON.parse(XinApp.snapshot()), archive = JSON.parse(snapshot.data);
  archive.messages.push({id: 'm-' + Date.now(), role: 'user', roomId: 'c-xiaoyu', characterId: 'c-xiaoyu',
    text: '看这个', at: Date.now(), media: {kind: 'animation', label: '动图', frames: frames}});
  console.log('write:', XinApp.write(JSON.stringify(archive), snapshot.revision));
};
XinApp.gif('gif', Host.base64('examples/wave.gif'));
XinApp.readLink('link', 'http://example.com/');
