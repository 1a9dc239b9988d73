/*
 * The reader page: shows the book's spine documents one at a time in the frame and talks to the
 * native side through window.webViewInterface (JsBridge). Native calls back through
 * handleGetDataCallBack, notifyJSObservers and handleResponseFromNative.
 */
(function () {
  var bridge = window.webViewInterface;
  var callbacks = {};
  var nextCallback = 0;
  var book = null;          // book details (getData 2)
  var folder = '';          // base URL + folder of the package document
  var spine = [];           // [{id, href}]
  var toc = [];             // TOCData.json chapters
  var current = -1;
  var annotations = [];
  var bookmarks = [];
  var settings = {};
  var frame = document.getElementById('page');

  function getData(dataType, done) {
    var id = 'c' + (nextCallback++);
    callbacks[id] = done;
    bridge.getData(JSON.stringify({ dataType: dataType, id: id }));
  }

  function performAction(actionType, params) {
    bridge.performAction(JSON.stringify({ actionType: actionType,
      stringParams: params === undefined ? '' : JSON.stringify(params) }));
  }

  function updateData(actionType, dataType, value) {
    bridge.updateData(JSON.stringify({ actionType: actionType, dataType: dataType,
      stringParams: typeof value === 'string' ? value : JSON.stringify(value) }));
  }

  function parse(text) {
    try { return JSON.parse(text); } catch (e) { return text; }
  }

  function get(url, done) {
    var request = new XMLHttpRequest();
    request.onload = function () { done(request.responseText); };
    request.onerror = function () { done(null); };
    request.open('GET', url, true);
    request.send();
  }

  window.handleGetDataCallBack = function (token, data) {
    var done = callbacks[token];
    delete callbacks[token];
    if (done) done(data);
  };

  window.handleResponseFromNative = function (type, data) {
    if (String(type) === '8') applySyncData(parse(data));
  };

  /* ---- book, spine and table of contents ---- */

  function start() {
    getData(2, function (details) {
      book = parse(details);
      var base = (book.opcr_url || book.src_url || '').replace(/\/$/, '');
      var docPath = book.package_doc_path || '';
      folder = base + '/' + docPath.substring(0, docPath.lastIndexOf('/') + 1);
      get(base + '/' + docPath, function (opf) {
        readPackage(opf || '');
        updateData(122, 31, spine.map(function (item) { return item.id; }).join(','));
        get(folder + 'TOCData.json', function (text) {
          toc = parse(text || '[]');
          getData(8, function (data) { applySyncData(parse(data)); });
          getData(7, function (data) {
            var position = parse(data) || {};
            show(indexOfSpine(position.spineId), position.anchor, false);
            performAction(112);
          });
        });
      });
    });
  }

  function readPackage(opf) {
    var doc = new DOMParser().parseFromString(opf, 'application/xml');
    var hrefs = {};
    var items = doc.getElementsByTagName('item');
    for (var i = 0; i < items.length; i++) hrefs[items[i].getAttribute('id')] = items[i].getAttribute('href');
    var refs = doc.getElementsByTagName('itemref');
    spine = [];
    for (var j = 0; j < refs.length; j++) {
      var id = refs[j].getAttribute('idref');
      spine.push({ id: id, href: hrefs[id] });
    }
  }

  function indexOfSpine(spineId) {
    for (var i = 0; i < spine.length; i++) if (spine[i].id === spineId) return i;
    return 0;
  }

  function indexOfHref(href) {
    var file = String(href || '').split('#')[0];
    for (var i = 0; i < spine.length; i++) if (spine[i].href === file) return i;
    return -1;
  }

  function spineIdOf(entry) {
    return typeof entry === 'string' ? entry : entry.spineId;
  }

  /* The chapter and topic that hold a spine, for bookmarks and annotations. */
  function locate(spineId) {
    for (var i = 0; i < toc.length; i++) {
      var chapter = toc[i];
      var topics = chapter.topics || [];
      for (var j = 0; j < topics.length; j++) {
        if ((topics[j].spines || []).map(spineIdOf).indexOf(spineId) >= 0)
          return { chapterId: chapter.id, topicId: topics[j].id };
      }
      if ((chapter.spines || []).map(spineIdOf).indexOf(spineId) >= 0) return { chapterId: chapter.id, topicId: '' };
    }
    return { chapterId: '', topicId: '' };
  }

  function show(index, anchor, report) {
    if (index < 0 || index >= spine.length) return;
    var changed = index !== current;
    current = index;
    frame.onload = function () {
      applyFontSize();
      markAnnotations();
      if (anchor) {
        var target = frame.contentDocument.getElementById(anchor);
        if (target) target.scrollIntoView();
      }
    };
    frame.src = folder + spine[index].href;
    updateData(122, 17, { currentPage: index });
    if (changed && report) {
      var place = locate(spine[index].id);
      updateData(111, 0, { spineId: spine[index].id, chapterId: place.chapterId });
    }
  }

  function navigate(href, anchor) {
    var index = indexOfHref(href);
    if (index < 0) return;
    var from = { spineId: spine[current] ? spine[current].id : '', anchor: '' };
    updateData(104, 32, from);
    show(index, anchor || String(href).split('#')[1], true);
  }

  /* ---- annotations and bookmarks ---- */

  function applySyncData(data) {
    if (!data || typeof data !== 'object') return;
    if (data.annotations) annotations = data.annotations;
    if (data.bookmarks) bookmarks = data.bookmarks;
    markAnnotations();
  }

  function textNodes(root) {
    var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
    var nodes = [];
    while (walker.nextNode()) nodes.push(walker.currentNode);
    return nodes;
  }

  /* Character offsets of the frame's selection within the body text. */
  function selectionRange() {
    var doc = frame.contentDocument;
    var selection = doc && doc.getSelection();
    if (!selection || selection.rangeCount === 0 || selection.isCollapsed) return null;
    var range = selection.getRangeAt(0);
    var nodes = textNodes(doc.body);
    var offset = 0, start = -1, end = -1;
    for (var i = 0; i < nodes.length; i++) {
      if (nodes[i] === range.startContainer) start = offset + range.startOffset;
      if (nodes[i] === range.endContainer) end = offset + range.endOffset;
      offset += nodes[i].length;
    }
    if (start < 0 || end < 0) return null;
    return { startRange: start, endRange: end, selectedText: selection.toString() };
  }

  function overlaps(range) {
    var spineId = spine[current].id;
    return annotations.some(function (item) {
      return item.spineId === spineId && !item.deleted &&
        range.startRange < item.endRange && item.startRange < range.endRange;
    });
  }

  function wrap(doc, start, end, className, id) {
    var nodes = textNodes(doc.body);
    var offset = 0;
    for (var i = 0; i < nodes.length; i++) {
      var node = nodes[i], from = offset, to = offset + node.length;
      offset = to;
      if (to <= start || from >= end) continue;
      var range = doc.createRange();
      range.setStart(node, Math.max(start - from, 0));
      range.setEnd(node, Math.min(end - from, node.length));
      var mark = doc.createElement('span');
      mark.className = className;
      mark.setAttribute('data-annotation', id);
      range.surroundContents(mark);
    }
  }

  function markAnnotations() {
    var doc = frame.contentDocument;
    if (!doc || !doc.body || current < 0 || settings.showAnnotations === false) return;
    var spineId = spine[current].id;
    annotations.forEach(function (item) {
      if (item.spineId !== spineId || item.deleted) return;
      if (doc.querySelector('[data-annotation="' + item.id + '"]')) return;
      wrap(doc, item.startRange, item.endRange, item.cssClass || 'op_highlightYellow', item.id);
    });
    if (!doc.getElementById('op_styles')) {
      var style = doc.createElement('style');
      style.id = 'op_styles';
      style.textContent = '.op_highlightYellow{background:#FFF59D}.op_highlightGreen{background:#A5D6A7}' +
        '.op_highlightPink{background:#F48FB1}.op_highlightBlue{background:#81D4FA}' +
        '[data-annotation]{border-bottom:1px dotted #1565C0}';
      doc.head.appendChild(style);
    }
    doc.body.onclick = function (event) {
      var id = event.target.getAttribute && event.target.getAttribute('data-annotation');
      if (!id) return;
      var item = annotations.filter(function (a) { return a.id === id; })[0];
      var data = JSON.parse(JSON.stringify(item));
      data.offset = { x: event.clientX, y: event.clientY };
      performAction(100, data);
    };
  }

  function processAnnotation(request) {
    var data = request.data || {};
    if (request.action === 'create' || request.action === 'savePreview') {
      var range = selectionRange();
      if (!range) return;
      var place = locate(spine[current].id);
      var annotation = {
        id: data.id || 'a' + Date.now(), type: request.type, spineId: spine[current].id,
        chapterId: place.chapterId, topicId: place.topicId,
        startRange: range.startRange, endRange: range.endRange, selectedText: range.selectedText,
        lastModifiedTime: new Date().toISOString(), isDirty: true
      };
      for (var key in data) if (data.hasOwnProperty(key) && key !== 'id') annotation[key] = data[key];
      annotations.push(annotation);
      updateData(104, 4, annotation);
      frame.contentDocument.getSelection().removeAllRanges();
      markAnnotations();
    } else if (request.action === 'delete') {
      annotations = annotations.filter(function (a) { return a.id !== data.id; });
      var marks = frame.contentDocument.querySelectorAll('[data-annotation="' + data.id + '"]');
      for (var i = 0; i < marks.length; i++) marks[i].outerHTML = marks[i].innerHTML;
    } else {
      annotations.forEach(function (a) {
        if (a.id !== data.id) return;
        for (var key in data) if (data.hasOwnProperty(key)) a[key] = data[key];
        updateData(122, 3, a);
      });
    }
  }

  function addBookmark() {
    var place = locate(spine[current].id);
    bookmarks.push({ id: 'b' + Date.now(), spineId: spine[current].id, chapterId: place.chapterId,
      topicId: place.topicId, rangeIndex: 0, timeStamp: new Date().toISOString(), isDirty: true });
    updateData(104, 3, bookmarks);
  }

  function deleteBookmark(data) {
    bookmarks.forEach(function (b) { if (b.id === data.id) { b.isDeleted = true; b.isDirty = true; } });
    updateData(104, 3, bookmarks);
  }

  function moveTo(list, id) {
    list.forEach(function (item) { if (item.id === id) show(indexOfSpine(item.spineId), null, true); });
  }

  /* ---- settings ---- */

  function applyFontSize() {
    var doc = frame.contentDocument;
    if (doc && doc.body && settings.fontSize) doc.body.style.fontSize = settings.fontSize + 'px';
  }

  /* ---- events from native ---- */

  var handlers = {
    swipeLeft: function () { show(current + 1, null, true); },
    swipeRight: function () { show(current - 1, null, true); },
    jumpToPage: function (data) {
      var page = typeof data === 'object' ? data.pageNumber : data;
      show(parseInt(page, 10) - 1, null, true);
    },
    navigateToTopic: function (data) { navigate(data.href); },
    navigateBackHistory: function (data) { show(indexOfSpine(data.spine || data.spineId), data.anchor, true); },
    moveToSearchNative: function (data) { show(indexOfSpine(data.spineId), null, true); },
    moveToAnnotationNative: function (id) { moveTo(annotations, id); },
    moveToBookmarkNative: function (id) { moveTo(bookmarks, id); },
    processAnnotation: processAnnotation,
    checkSelectionOverlapped: function () {
      var range = selectionRange();
      performAction(131, { isSelectionOverlapped: range === null || overlaps(range) });
    },
    removeSelection: function () {
      var doc = frame.contentDocument;
      if (doc) doc.getSelection().removeAllRanges();
    },
    renderBookmark: addBookmark,
    deleteBookmark: deleteBookmark,
    syncData: applySyncData,
    applySettings: function (data) {
      settings = typeof data === 'object' && data ? data : {};
      applyFontSize();
      markAnnotations();
    },
    setSpacerHeight: function (height) { document.getElementById('spacer').style.height = height + 'px'; },
    backPressed: function () { performAction(106, { visibility: null }); }
  };

  window.notifyJSObservers = function (event, data) {
    var handler = handlers[event];
    if (handler) handler(parse(data));
  };

  frame.addEventListener('load', function () {
    var doc = frame.contentDocument;
    if (!doc) return;
    doc.addEventListener('click', function (event) {
      var link = event.target.closest && event.target.closest('a[href]');
      if (!link) return;
      var href = link.getAttribute('href');
      if (/^(mailto|https?):/i.test(href)) return;
      event.preventDefault();
      navigate(href);
    });
  });

  start();
})();
