window.__bundled = true;
