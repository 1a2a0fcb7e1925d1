// Shared logic of the map pages. Each page sets `places` (name, lat, lng) before loading this
// file. The app's JavaScript bridge is the global object `andromomap`; the app calls the three
// global functions closeActiveInfoWindow, refreshCurrentLocationMarker and hideMyLocation.
// No map tiles are drawn: the places are listed instead.

var activeInfoWindow = null;

function closeActiveInfoWindow() {
    if (activeInfoWindow) {
        activeInfoWindow.hidden = true;
        activeInfoWindow = null;
    }
}

function openInfoWindow(place, infoWindow) {
    closeActiveInfoWindow();
    infoWindow.textContent = '';
    addElement(infoWindow, 'strong', place.name);
    addElement(infoWindow, 'div', place.lat.toFixed(5) + ', ' + place.lng.toFixed(5));
    if (andromomap.isNavigationAppAvailable(place.lat, place.lng)) {
        addButton(infoWindow, 'Navigate', function () {
            andromomap.navigateToLocation(place.lat, place.lng);
        });
    }
    infoWindow.hidden = false;
    activeInfoWindow = infoWindow;
}

// Shows the user's position when the app has one, and writes it anew when `changed` is true.
function refreshCurrentLocationMarker(changed) {
    var marker = document.getElementById('myPosition');
    if (!andromomap.isLocationAvailable()) {
        return;
    }
    if (changed || marker.hidden) {
        marker.textContent = 'You are here: ' + andromomap.getLatitude().toFixed(5) + ', '
            + andromomap.getLongitude().toFixed(5);
    }
    marker.hidden = false;
}

function hideMyLocation() {
    document.getElementById('myPosition').hidden = true;
    document.getElementById('myLocation').hidden = true;
    document.getElementById('stopLocation').hidden = true;
}

function addElement(parent, tag, text) {
    var element = document.createElement(tag);
    element.textContent = text;
    parent.appendChild(element);
    return element;
}

function addButton(parent, text, onClick) {
    var button = addElement(parent, 'button', text);
    button.addEventListener('click', onClick);
    return button;
}

document.addEventListener('DOMContentLoaded', function () {
    var body = document.body;
    var list = addElement(body, 'ul', '');
    places.forEach(function (place) {
        var item = addElement(list, 'li', '');
        var infoWindow = document.createElement('div');
        infoWindow.className = 'infoWindow';
        infoWindow.hidden = true;
        addButton(item, place.name, function () {
            openInfoWindow(place, infoWindow);
        }).className = 'place';
        item.appendChild(infoWindow);
    });
    var marker = addElement(body, 'p', '');
    marker.id = 'myPosition';
    marker.hidden = true;
    addButton(body, 'My location', function () {
        andromomap.refreshCurrentLocation();
    }).id = 'myLocation';
    addButton(body, 'Stop', function () {
        andromomap.stopLocationRequest();
    }).id = 'stopLocation';
    refreshCurrentLocationMarker(true);
});
