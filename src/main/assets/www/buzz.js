// Called by CordovaApp when a campaign beacon is near: shows the campaign's alert.
function ShowAlert(appPrompt, destinationType, imageUrl, destinationParameter, place, gameLabel, isGameEnabled,
		detailsButton, cancelButton, campaignName, id, osPrompt, source, latitude, longitude, major, minor) {
	var alert = document.getElementById('alert');
	document.getElementById('alert-prompt').textContent = appPrompt;
	var image = document.getElementById('alert-image');
	image.hidden = !imageUrl || imageUrl === 'null';
	image.src = image.hidden ? '' : imageUrl;
	var details = document.getElementById('alert-details');
	details.textContent = detailsButton;
	details.onclick = function () { alert.hidden = true; window.location.href = destinationParameter; };
	var cancel = document.getElementById('alert-cancel');
	cancel.textContent = cancelButton;
	cancel.onclick = function () { alert.hidden = true; };
	alert.hidden = false;
}

// Called by CordovaApp when the device turns: 0, 90, 180 or -90.
function deviceOrientationChanged(degrees) {
	document.body.setAttribute('data-orientation', degrees);
}
