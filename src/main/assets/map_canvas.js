// Shared drawing code of the two offline map pages (google_route_map.html, google_map_summary.html):
// coordinates as google.maps.LatLng, projection onto the page's canvas, the route and the player.

// Minimal stand-in for google.maps.LatLng, the form in which the app writes coordinates.
var google = { maps: { LatLng: function (lat, lng) { this.lat = lat; this.lng = lng; } } };

var canvas = null;
var ctx = null;
var bounds = null;

/** Sizes the map to the height the app gives and the canvas to the map. */
function setUpCanvas(mapHeight) {
  var map = document.getElementById('map');
  map.style.height = mapHeight;
  canvas = document.getElementById('mapCanvas');
  ctx = canvas.getContext('2d');
  canvas.width = map.clientWidth;
  canvas.height = map.clientHeight;
}

/** Smallest box holding all points to draw, with a margin. */
function computeBounds(points) {
  var b = { minLat: 90, maxLat: -90, minLng: 180, maxLng: -180 };
  for (var i = 0; i < points.length; i++) {
    b.minLat = Math.min(b.minLat, points[i].lat); b.maxLat = Math.max(b.maxLat, points[i].lat);
    b.minLng = Math.min(b.minLng, points[i].lng); b.maxLng = Math.max(b.maxLng, points[i].lng);
  }
  var padLat = Math.max((b.maxLat - b.minLat) * 0.1, 0.001);
  var padLng = Math.max((b.maxLng - b.minLng) * 0.1, 0.001);
  b.minLat -= padLat; b.maxLat += padLat; b.minLng -= padLng; b.maxLng += padLng;
  return b;
}

/** Canvas position of a point (north up, linear in latitude and longitude). */
function project(p) {
  return {
    x: (p.lng - bounds.minLng) / (bounds.maxLng - bounds.minLng) * canvas.width,
    y: (bounds.maxLat - p.lat) / (bounds.maxLat - bounds.minLat) * canvas.height
  };
}

/** Current position from the app as a LatLng, or null while unknown. */
function currentLocation() {
  if (typeof Android === 'undefined') return null;
  var text = Android.getCurrentLocation();
  if (!text) return null;
  var parts = String(text).split(' ');
  return new google.maps.LatLng(parseFloat(parts[0]), parseFloat(parts[1]));
}

/**
 * Clears the canvas and fits it to the markers, the route and the player; false when there is
 * nothing to draw.
 */
function startDrawing(markers, route, here) {
  var all = markers.concat(route);
  if (here) all.push(here);
  ctx.clearRect(0, 0, canvas.width, canvas.height);
  if (all.length === 0) return false;
  bounds = computeBounds(all);
  return true;
}

/** The route from game.kml as a blue line. */
function drawRoute(route) {
  if (route.length < 2) return;
  ctx.strokeStyle = '#1565C0';
  ctx.lineWidth = 4;
  ctx.beginPath();
  for (var i = 0; i < route.length; i++) {
    var q = project(route[i]);
    if (i === 0) ctx.moveTo(q.x, q.y); else ctx.lineTo(q.x, q.y);
  }
  ctx.stroke();
}

/** The player's position as a small blue dot. */
function drawHere(here) {
  if (!here) return;
  var h = project(here);
  ctx.fillStyle = '#1E88E5';
  ctx.beginPath();
  ctx.arc(h.x, h.y, 7, 0, 2 * Math.PI);
  ctx.fill();
}
