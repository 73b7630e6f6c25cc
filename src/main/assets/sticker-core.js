// Names the installed stickers to the model, and finds the one that an answer names.
var Stickers = {
  prompt: function (stickers) {
    return stickers.length ? '可用表情：' + stickers.map(function (item) { return item.label; }).join('、')
      + '。想发表情时在回复里写「[表情：名称]」。' : '';
  },
  find: function (text, stickers) {
    var found = stickers.filter(function (item) {
      return item.label && text.indexOf('[表情：' + item.label + ']') >= 0;
    })[0];
    return found ? {sticker: found, text: text.split('[表情：' + found.label + ']').join('').trim()} : null;
  }
};
