// Example steps for the start command (README): what index.html does when the user creates a
// character, writes to it and saves the settings, pointed at the stub server on port 8443.
var snapshot = JSON.parse(XinApp.snapshot());
var archive = snapshot.data ? JSON.parse(snapshot.data)
  : {characters: [], conversations: [], groups: [], messages: []};
archive.characters.push({id: 'c-xiaoyu', name: '小雨', persona: '温柔的大学同学，喜欢读诗。'});
archive.conversations.push({id: 'c-xiaoyu', muted: false});
archive.messages.push({id: 'm-' + Date.now(), role: 'user', roomId: 'c-xiaoyu', characterId: 'c-xiaoyu',
  text: '今晚一起看星星吗？', at: Date.now()});
console.log('write:', XinApp.write(JSON.stringify(archive), snapshot.revision));
console.log('settings:', XinApp.saveSettings(JSON.stringify({baseUrl: 'https://localhost:8443', model: 'stub-model', auto: true}), 'sk-demo'));
