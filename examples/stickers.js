// Example steps for the start command (README), after examples/chat.js: what index.html does in
// its sticker section and a room's sticker tray, with the stub server serving examples/pack on
// port 8443. Refreshes the catalog, downloads the pack with progress, sends a sticker, uninstalls
// the pack and imports it again from the zip picked in the document picker.
function write(change) {
  var snapshot = JSON.parse(XinApp.snapshot()), archive = JSON.parse(snapshot.data);
  change(archive);
  console.log('write:', XinApp.write(JSON.stringify(archive), snapshot.revision));
}
var steps = [
  function () { XinApp.stickerRefresh('refresh', 'https://localhost:8443/catalog.json'); },
  function () { XinApp.stickerDownload('download', 'cats'); },
  function () {
    var sticker = JSON.parse(XinApp.stickers())[0];
    console.log('stickers shown:', XinApp.stickers());
    write(function (archive) {
      archive.messages.push({id: 'm-' + Date.now(), role: 'user', roomId: 'c-xiaoyu', characterId: 'c-xiaoyu',
        text: '', at: Date.now(), media: {kind: 'sticker', label: sticker.label, url: sticker.url}});
    });
    console.log('uninstall:', XinApp.stickerUninstall('cats'));
    Host.pick('examples/pack/cats.zip');
    XinApp.stickerImport('import');
  }
];
window.xinProgress = function (token, done, total) { console.log(token, 'progress', done + '/' + total); };
window.xinDone = function (token, error, value) {
  console.log(token, error ? 'failed: ' + error : 'done: ' + value);
  if (steps.length) steps.shift()();
  else window.waiting = 0;
};
window.waiting = 1;
steps.shift()();
