// Tells the page that sign-in went on in an external browser.
window.dispatchEvent(new CustomEvent('nativeLoginStarted'));
