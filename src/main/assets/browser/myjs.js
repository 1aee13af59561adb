/*
 * Page side of the browser capture: CaptureWebView injects it after rangy-core.js and calls
 * __evgenieInit__(selectionEnabled, captureEnabled). It hands the app's TextSelection interface the
 * selected text, the image or video tapped (while images are tagged), a video that starts playing and
 * the page's HTML; SelectionActionModeCallback calls the three selection functions.
 */
var __evgenieSelectionEnabled__ = false;
var __evgenieCaptureEnabled__ = false;

function __evgenieInit__(selectionEnabled, captureEnabled) {
  __evgenieSelectionEnabled__ = selectionEnabled;
  __evgenieCaptureEnabled__ = captureEnabled;
  rangy.init();
  TextSelection.processHTML(document.documentElement.outerHTML);
  document.addEventListener('click', function (event) {
    var target = event.target;
    if (!__evgenieSelectionEnabled__ || (target.tagName != 'IMG' && target.tagName != 'VIDEO')) {
      return;
    }
    event.preventDefault();
    event.stopPropagation();
    if (target.tagName == 'IMG') {
      TextSelection.captureImage(target.currentSrc || target.src);
    } else {
      TextSelection.captureVideo(target.currentSrc || target.src);
    }
  }, true);
  document.addEventListener('play', function (event) {
    if (__evgenieCaptureEnabled__ && event.target.tagName == 'VIDEO') {
      TextSelection.onVideoPlaying(event.target.currentSrc || event.target.src);
    }
  }, true);
}

function __getSelectedText__() {
  var selection = rangy.getSelection();
  TextSelection.captureText(selection.toString(), selection.toHtml());
}

function __selectAll__() {
  rangy.getSelection().selectAllChildren(document.body);
  __getSelectedText__();
}

function __clearSelectedText__() {
  rangy.getSelection().removeAllRanges();
}
