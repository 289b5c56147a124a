// Asks the page to handle the Back key; the page answers with JeeneeAndroid.goBack(useWebNavigation).
(function () {
    if (window.JeeneeBrowserAPI && typeof window.JeeneeBrowserAPI.onBackButton === 'function') {
        window.JeeneeBrowserAPI.onBackButton();
    } else {
        JeeneeAndroid.goBack(window.history.length > 1);
    }
})();
