/*
 * An Android screen that lets a user place one circular geofence for a location on a map, switch
 * it on or off, and register and link the current phone as a device for it. onStart reads the
 * location, user and session extras, fetches the location's geofences and devices through
 * GeofenceApi, and wires the buttons, while onMapReady asks for location permission and centers
 * the map. Map taps and the radius slider update lat, long, radius and zoom and redraw one marker
 * and one circle, and the save button creates or edits the geofence on the server. Server results
 * put a copy of the geofence into SharedPreferences under "geofence-<id>" and start
 * GeofenceService. A "USRSESSEXP" error code triggers connect, which renews the session and
 * replays the failed call by name.
 */
package zalratix.android.geofence

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_geofence_settings.*
import kotlin.math.ln
import kotlin.math.pow
import kotlin.properties.Delegates
import zalratix.android.R
import zalratix.android.errorToast
import zalratix.android.messageToast
import zalratix.android.successToast
import zalratix.android.WebviewSingletonMethods
import zalratix.android.geofence.Api.GeofenceApi
import zalratix.android.geofence.Objects.GeofenceCreateObject
import zalratix.android.geofence.Objects.GeofenceObject
import zalratix.android.geofence.Objects.MobileDevice
import zalratix.android.geofence.Objects.MobileDeviceCreateObject
import java.util.Locale
import java.util.UUID

/**
 * The activity is its own map, slider and marker listener, so map events and slider moves arrive
 * at the overrides below. mapLayout and settingsLayout are two views of the same screen, swapped
 * by openMapView and onBackPressed.
 */
class GeofenceSettings : AppCompatActivity(), OnMapReadyCallback, SeekBar.OnSeekBarChangeListener,
    GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener {

    private var geofence: MutableList<Geofence> = ArrayList()

    /**
     * -1 is the value used when the intent carries no locationId or userId extra.
     */
    var locationId: Int = -1
    var locationName: String? = ""
    var sessionId: String? = ""
    var refreshToken: String? = ""
    var locale: String? = ""
    var userId: Int? = -1
    /**
     * Filled from the fetched list. onSaveMapPress creates a geofence when this list is empty and
     * edits geofenceObject otherwise, so it must be set before the save button is used.
     */
    lateinit var  geofenceList: MutableList<GeofenceObject>
    lateinit var geofenceObject: GeofenceObject
    lateinit var mobileDeviceList: MutableList<MobileDevice>
    /**
     * The device record of this phone, or null when none is registered;
     * removeGeofenceFromDeviceStorage and setCurrentDevice branch on that null.
     */
    var mobileDevice: MobileDevice? = null
    lateinit var sharedPreferences: SharedPreferences
    lateinit var sharedPreferencesEditor: SharedPreferences.Editor
    lateinit var geofencingClient: GeofencingClient

    /**
     * A device counts as this phone only when its uniqueId equals this value; that test decides
     * whether linking, unlinking and edits touch local storage and the service.
     */
    var uuidFromDevice : String? = null
    /**
     * Chooses in setToCurrentPosition between drawing geofenceObject and centering on the user's
     * last known position.
     */
    var initializeMapWithData  = false
    /**
     * Set only by onCancelMapPress and read by onBackPressed to bring back the circle from before
     * the edit.
     */
    var needReset = false

    /**
     * Fixed at construction; askPositionPermissions uses it to decide whether background location
     * must be requested as well.
     */
    private val runningQOrLater: Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q

    /**
     * Kept current by onCameraMove and sent to the server as the geofence's zoomLevel.
     */
    var zoom = 15.0f
    var zoomBeforeChange = 15.0f

    /**
     * Each of these three is backed by a delegate that receives this activity, so reads and writes
     * go through the delegate rather than a plain field.
     */
    var lat: Double? by LatitudeObservable(null, this)
    var long: Double? by LongitudeObservable(null, this)
    var radius: Double? by RadiusObservable(null, this)

    /**
     * Snapshots for cancelling a map edit: openMapView copies the live values in and onBackPressed
     * copies them back. These initializers read the delegates once, at construction.
     */
    var radiusBeforeChange: Double? = radius
    var latBeforeChange: Double? = lat
    var longBeforeChange: Double? = long

    private val EMAIL_TO_FR = "feedback-fr@vendor.example"
    private val EMAIL_TO_EN = "feedback-en@vendor.example"

    val currentLocale : Locale = Locale.getDefault()

    /**
     * Base of the slider's radius scale; see onProgressChanged.
     */
    val CONST_R = 1.04712854805

    /**
     * Assigned in onMapReady. Methods that draw on the map throw if called before that.
     */
    lateinit var mMap: GoogleMap

    // The consumers test whether these lateinit properties are set yet (a location may have no geofence).
    fun hasGeofenceObject() = this::geofenceObject.isInitialized
    fun hasMap() = this::mMap.isInitialized
    var mContext = this@GeofenceSettings

    /**
     * Created in getGeofenceData and later given the renewed session id by connect.
     */
    lateinit var geofenceApi: GeofenceApi

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        // On KitKat or lower the screen only shows a toast and closes.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            super.onCreate(savedInstanceState)
            messageToast(this@GeofenceSettings,
                getString(R.string.device_not_supported_geofence))
            finish()
        } else {
            // The theme has to be applied before setContentView inflates the layout, or the views
            // would not use it.
            setTheme(R.style.GeoTheme)

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                window.navigationBarColor = ContextCompat.getColor(this, R.color.colorNavigationBar)

            setContentView(R.layout.activity_geofence_settings)
            setSupportActionBar(findViewById(R.id.toolbar))
            (fragmentManager.findFragmentById(R.id.map) as MapFragment?)!!.getMapAsync(this)
            super.onCreate(savedInstanceState)
        }
    }

    /**
     * Draws a vector drawable onto an ARGB_8888 bitmap at its intrinsic size, because
     * BitmapDescriptorFactory builds marker icons from bitmaps. Returns null when the resource
     * can't be loaded.
     */
    private fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor? {
        val vectorDrawable: Drawable? = ContextCompat.getDrawable(context, vectorResId)
        var vectorBitmapDescriptor : BitmapDescriptor? = null

        if (vectorDrawable != null) {
            vectorDrawable.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
            val  bitmap = Bitmap.createBitmap(vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            vectorDrawable.draw(canvas)
            vectorBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        }

        return vectorBitmapDescriptor
    }

    override fun onStart() {
        // The screen starts with the spinner shown and the coordinate fields hidden.
        setLoading(true)
        hideUnsetFields(true)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow)
        }

        // The extras are read again on every onStart, so a new intent's values replace the old
        // ones before the fetch below.
        locationId = intent.getIntExtra("locationId", -1)
        userId = intent.getIntExtra("userId", -1)
        locationName = intent.getStringExtra("locationName")
        sessionId  = intent.getStringExtra("sessionId")
        refreshToken = intent.getStringExtra("refreshToken")
        locale = intent.getStringExtra("locale")

        // Needs the sessionId and refreshToken extras, because both are unwrapped with !! when the
        // API object is built.
        getGeofenceData()

        // This is assigned after the fetch is started, so fetch callbacks that use storage depend
        // on running after this line.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The default of 1.0 becomes a 1000 m circle once CircleOptions multiplies it by 1000.
        if (radius == null)
            radius = 1.0

        // These listeners are set on every onStart. Setting a click listener again replaces the
        // previous one rather than adding a second.
        mapButton.setOnClickListener { openMapView() }
        cancelButtonMap.setOnClickListener { onCancelMapPress() }
        saveButtonMap.setOnClickListener { onSaveMapPress() }
        activationSwitch.setOnClickListener { onActivationSwitchChange() }
        activationSwitch.setOnCheckedChangeListener { _, _ -> onActivationSwitchChange() }
        useCurrentDeviceButton.setOnClickListener{ setCurrentDevice() }
        privacyPolicyButton.setOnClickListener {openPrivacyPolicy()}

        radiusSlideValue.setOnSeekBarChangeListener(this)
        super.onStart()
    }

    private fun onSend() {
        val intent = Intent(Intent.ACTION_SEND).setData(Uri.parse("mailto")).setType("message/rfc822")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(if (currentLocale.language=="en") EMAIL_TO_EN else EMAIL_TO_FR))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject))
        try {
            startActivity(Intent.createChooser(intent, "Send mail"))
        } catch (ex: Exception) {
            errorToast(this@GeofenceSettings, getString(R.string.error_open_mail_service))
        }
    }

    private fun openPrivacyPolicy() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyPolicyUrl))))
    }

    /**
     * Routes clicks, camera moves and marker clicks to this activity, then asks for location
     * permission, which in turn centers the map.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.setOnMapClickListener(this)
        mMap.setOnCameraMoveListener(this)
        mMap.setOnMarkerClickListener(this)

        askPositionPermissions()
    }

    /**
     * Returning true consumes the click, so the map's default marker behavior (centering and the
     * info window) doesn't happen.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        return true
    }

    override fun onCameraMove() {
        zoom = mMap.cameraPosition.zoom
    }

    /**
     * Each tap moves the geofence to the tapped point and keeps the current zoom.
     */
    override fun onMapClick(latLng: LatLng?) {
        setGeofenceToClickedPosition(latLng!!, zoom)
    }

    /**
     * Copies the live position, radius and zoom so a cancel can restore them, then swaps the
     * settings view for the map view.
     */
    private fun openMapView() {
        radiusBeforeChange = radius
        latBeforeChange = lat
        longBeforeChange = long
        zoomBeforeChange = zoom

        mapLayout.visibility = View.VISIBLE
        settingsLayout.visibility = View.GONE
    }

    /**
     * While the map view is open, back only returns to the settings view. Otherwise the webview is
     * asked to refresh and the activity closes.
     */
    override fun onBackPressed() {
        if (mapLayout.visibility == View.VISIBLE) {
            mapLayout.visibility = View.GONE
            settingsLayout.visibility = View.VISIBLE

            // Cancel sets needReset. With a geofence, the snapshot is redrawn. Without one, the
            // position is cleared and radius and zoom return to their defaults. Both clear the flag.
            if(needReset) {
                if (this::geofenceObject.isInitialized) {
                    lat = latBeforeChange
                    long = longBeforeChange
                    radius = radiusBeforeChange
                    zoom = zoomBeforeChange

                    // Redrawing through setGeofenceToClickedPosition also writes lat, long and
                    // zoom back through their setters.
                    setGeofenceToClickedPosition(LatLng(lat!!, long!!), zoom)
                    needReset = false
                } else {
                    lat = null
                    long = null
                    radius = 1.0
                    zoom = 15.0f
                    needReset = false
                }
            }
        } else {
            WebviewSingletonMethods.sendRefreshRequest()
            finish()
        }
    }

    /**
     * Redraws from scratch: clearing the map drops the previous marker and circle, so only one of
     * each exists. The camera moves to the point at zoomLevel, and lat, long and zoom take the new
     * values.
     */
    fun setGeofenceToClickedPosition(latLng: LatLng, zoomLevel: Float) {
        mMap.clear()

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel))

        lat = latLng.latitude
        long = latLng.longitude
        zoom = zoomLevel

        mMap.addMarker(
            MarkerOptions()
                .icon(bitmapDescriptorFromVector(this@GeofenceSettings, R.drawable.ic_gps))
                .position(latLng)
        )

        // A null radius falls back to 0.5 here, which draws a 500 m circle, while onStart and
        // changeMapRadius use 1.0.
        if (radius == null)
            radius = 0.5
        // CircleOptions takes metres, so radius is multiplied by 1000; a radius of 1.2 draws a
        // 1200 m circle.
        val circleOptions = CircleOptions()
            .center(LatLng(latLng.latitude, latLng.longitude))
            .radius(radius!! * 1000)
            .strokeColor(Color.parseColor("#5fc2b7"))
            .fillColor(Color.parseColor("#335fc2b7"))
            .strokeWidth(10f)
        mMap.addCircle(circleOptions)
    }

    /**
     * Requires lat and long to be set, which onProgressChanged checks first. Redraws the circle
     * with the new radius, then derives the zoom from that circle so the camera fits it.
     */
    private fun changeMapRadius() {
        val clickedLat = lat!!
        val clickedLong = long!!
        val clickedLoc = LatLng(clickedLat, clickedLong)

        mMap.clear()

        if (radius == null)
            radius = 1.0
        val circleOptions = CircleOptions()
            .center(LatLng(clickedLat, clickedLong))
            .radius(radius!! * 1000)
            .strokeColor(Color.parseColor("#5fc2b7"))
            .fillColor(Color.parseColor("#335fc2b7"))
            .strokeWidth(10f)
        val circle = mMap.addCircle(circleOptions)
        mMap.addMarker(
            MarkerOptions()
                .icon(bitmapDescriptorFromVector(this@GeofenceSettings, R.drawable.ic_gps))
                .position(clickedLoc))

        // Because the zoom comes from the drawn circle, the zoom stored with the geofence follows
        // the radius.
        zoom = getZoomLevel(circle)

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(clickedLoc, zoom))
    }

    /**
     * Adds half the radius to itself, then lowers the zoom from 16 by one for each doubling of
     * that value above 300 m. A 1000 m circle gives 1500, scale 5, log2 of 5 about 2.32, and a
     * zoom of about 13.68. A null circle gives 11.
     */
    private fun getZoomLevel(circle: Circle?): Float {
        var zoomLevel = 11.0f
        if (circle != null) {
            val radius = circle.radius + circle.radius / 2
            val scale = radius / 300
            zoomLevel = (16 - ln(scale)/ ln(2.0)).toFloat()
        }
        return zoomLevel
    }

    /**
     * lastLocation can succeed with null when no fix is known, and then nothing happens.
     */
    private fun setToCurrentPosition() {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this@GeofenceSettings)
        val locationResult = fusedLocationClient.lastLocation

        locationResult.addOnSuccessListener {
            if (it != null) {
                val userLocation = LatLng(it.latitude, it.longitude)

                // Without server data the camera centers on the user at zoom 15. With data it
                // draws geofenceObject, which must then be initialized, or the lateinit access
                // throws.
                if(!initializeMapWithData) {
                    mMap.clear()
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 15.0f))
                } else {
                    setGeofenceToClickedPosition(LatLng(geofenceObject.latitude, geofenceObject.longitude), geofenceObject.zoomLevel)
                }
            }
        }
    }

    /**
     * On Android 10 and later, both fine and background location must be granted; on earlier
     * versions only fine location. When they are granted, the my-location layer is turned on and
     * the map is centered. Otherwise a request with code 0 is made, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private fun askPositionPermissions() {
        if(runningQOrLater){
            if(ContextCompat.checkSelfPermission(this@GeofenceSettings, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this@GeofenceSettings, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mMap.isMyLocationEnabled = true
                setToCurrentPosition()
            } else {
                ActivityCompat.requestPermissions(this@GeofenceSettings, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION), 0)
            }
        } else {
            if (ContextCompat.checkSelfPermission(this@GeofenceSettings, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                mMap.isMyLocationEnabled = true
                setToCurrentPosition()
            } else {
                ActivityCompat.requestPermissions(this@GeofenceSettings, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 0)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request code 0 with a non-empty result is handled, and only the first permission's
        // result decides. An empty array, as after a cancelled request, does nothing.
        if (requestCode == 0 && grantResults.isNotEmpty()) {
            if ((permissions[0] == android.Manifest.permission.ACCESS_FINE_LOCATION ||
                        permissions[0] == android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                mMap.isMyLocationEnabled = true
                setToCurrentPosition()
            } else {
                // The dialog's only button closes the activity.
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this@GeofenceSettings)
                alertDialogBuilder.setTitle("Permission for device's location")
                alertDialogBuilder.setMessage("A granted permission to access your device's \"location\" to use geofencing.")
                alertDialogBuilder.setNeutralButton("OK") { _: DialogInterface?, _: Int -> finish() }
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info)
                alertDialogBuilder.show()
            }
        }
    }

    /**
     * Each call sends a start intent to GeofenceService. From API 26, startForegroundService is
     * used, which requires the service to call startForeground soon after it starts.
     */
    fun startOrStopGeofencingService() {
        val intent = Intent(mContext, GeofenceService::class.java)
        geofencingClient = LocationServices.getGeofencingClient(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun onCancelMapPress() {
        // The flag makes onBackPressed restore the snapshot taken by openMapView instead of
        // keeping the edits.
        needReset = true
        onBackPressed()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * Only user drags change the radius. Each step multiplies it by CONST_R, so progress 0 gives
     * about 1.047 and a circle of about 1047 m. The map is redrawn only when a position exists.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            radius = CONST_R.pow((progress+1))
            if (lat != null && long != null) {
                changeMapRadius()
            }
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * Fetches this location's geofences, and GeofenceDataConsumer handles the result. On failure,
     * the device list is requested, the error is logged and the activity closes.
     */
    private fun getGeofenceData() {
        val geofenceApi = GeofenceApi(sessionId!!, refreshToken!!, this@GeofenceSettings)
        this.geofenceApi = geofenceApi

        geofenceApi.getGeofenceList(locationId).subscribe(
            GeofenceDataConsumer(this@GeofenceSettings),
            {
                getMobileDeviceData()
                Log.e("GEO_ERROR", it.toString() + " - ${it.printStackTrace()}")
                finish()
            }
        )
    }

    /**
     * Fetches the user's mobile devices into MobileDeviceDataConsumer; a failure is logged and
     * closes the activity.
     */
    fun getMobileDeviceData(){
       geofenceApi.getMobileDeviceList().subscribe(
            MobileDeviceDataConsumer(this@GeofenceSettings),
            {
                Log.e("GEO_ERROR", it.toString() + " - ${it.printStackTrace()}")
                finish()
            }
        )
    }

    private lateinit var recyclerView: RecyclerView
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Rebuilds the layout manager, adapter and callbacks over mobileDeviceList, which must already
     * be set. Calling it again, as the uncheck path below does, redraws the whole list.
     */
    fun initRecyclerLayout(){
        viewManager = LinearLayoutManager(this@GeofenceSettings)
        viewAdapter = DeviceListAdapter(mobileDeviceList, this@GeofenceSettings)

        recyclerView = findViewById<RecyclerView>(R.id.deviceListView).apply {
            layoutManager = viewManager
            adapter = viewAdapter
        }
        (viewAdapter as DeviceListAdapter).onDeleteClick = {
            openDeleteDeviceDialog(it)
        }
        (viewAdapter as DeviceListAdapter).onCheckClick = { clickedDevice, isChecked ->
            if (!this::geofenceObject.isInitialized){
                // No geofence yet: the device cannot be linked, so it is unchecked again
                val device = mobileDeviceList.filter {   itFilter ->
                    itFilter.id == clickedDevice.id
                }

                // This takes the first match, so clickedDevice's id must be in mobileDeviceList,
                // or the indexing throws.
                device[0].checked = false
                initRecyclerLayout()
            }
            else {
                // The checkbox state decides whether the device is linked to or unlinked from the
                // current geofence on the server.
                if (isChecked){
                    linkDeviceToGeofence(geofenceObject, clickedDevice)
                } else {
                    unlinkDeviceFromGeofence(geofenceObject, clickedDevice)
                }
            }
        }
    }

    /**
     * Confirming deletes with replace false, unlike setCurrentDevice, which deletes the old device
     * with replace true.
     */
    private fun openDeleteDeviceDialog(device: MobileDevice) {
        val alertDialogBuilder: AlertDialog.Builder
        alertDialogBuilder = AlertDialog.Builder(this@GeofenceSettings, R.style.dialogTheme)
        alertDialogBuilder.setTitle(getString(R.string.delete_device_title))
        alertDialogBuilder.setMessage(getString(R.string.delete_device_text))
        alertDialogBuilder.setPositiveButton(getString(R.string.delete)) { _: DialogInterface?, _: Int -> deleteMobileDevice(device, false) }
        alertDialogBuilder.setNegativeButton(getString(R.string.buttonCancel)) { dialog: DialogInterface?, _: Int -> dialog!!.dismiss() }
        alertDialogBuilder.show()
    }

    /**
     * Does nothing until a geofence exists. Sends the switch state as enabled 1 or 0, and on an
     * expired session reconnects and runs this method again by name.
     */
    fun onActivationSwitchChange() {
        if (this::geofenceObject.isInitialized){
            geofenceObject.enabled = if (activationSwitch.isChecked)  1 else 0

            geofenceApi.editGeofence(geofenceObject).subscribe(
                {
                    if (it.error!= null){
                        if (it.error.code == "USRSESSEXP") {
                            connect("onActivationSwitchChange", null)
                        } else {
                            errorToast(this@GeofenceSettings, getString(R.string.error_edit_geofence))
                        }
                    } else {
                        // The server's copy replaces the local one before it is redrawn and
                        // stored.
                        geofenceObject = it
                        successToast(this@GeofenceSettings, getString(R.string.success_edit_geofence))
                        setGeofenceToClickedPosition(LatLng(geofenceObject.latitude, geofenceObject.longitude), geofenceObject.zoomLevel)

                        // The stored copy is removed, and written back only when the geofence is
                        // enabled and this phone's device is linked, so a disabled geofence leaves
                        // no stored entry. The service is started in both cases.
                        removeGeofenceFromDeviceStorage(geofenceObject)
                        if(geofenceObject.enabled == 1 && mobileDevice != null && mobileDevice!!.checked && mobileDevice!!.uniqueId == uuidFromDevice){
                            saveGeofenceToDeviceStorage(geofenceObject)
                        }
                        startOrStopGeofencingService()
                    }
                },
                {
                    // Network failures are only logged.
                    Log.e("GEO_ERROR", it.toString() + " - ${it.printStackTrace()}")
                }
            )
        }
    }

    /**
     * Needs a position from a map tap. An empty geofenceList means the location has no geofence
     * yet, so one is created; otherwise geofenceObject is edited.
     */
    private fun onSaveMapPress() {
        if (lat != null && long != null) {
            if (geofenceList.isEmpty()) {
                // radius!! relies on onStart having set a null radius to 1.0.
                val geofence = GeofenceCreateObject(
                    locationId,
                    lat!!,
                    long!!,
                    radius!!,
                    zoom,
                    activationSwitch.isChecked)

                geofenceApi.saveNewGeofence(geofence).subscribe(
                    {
                        if (it.error!= null){
                            if (it.error.code == "USRSESSEXP") {
                                connect("onSaveMapPress", null)
                            } else {
                                errorToast(this@GeofenceSettings, getString(R.string.error_create_geofence))
                            }
                        } else {
                            // Adding the result to geofenceList makes the next save take the edit
                            // branch.
                            geofenceObject = it
                            geofenceList.add(geofenceObject)

                            successToast(this@GeofenceSettings, getString(R.string.success_create_geofence))

                            mapButton.text = getString(R.string.mapButtonEdit)
                            setGeofenceToClickedPosition(LatLng(geofenceObject.latitude, geofenceObject.longitude), geofenceObject.zoomLevel)

                            // Showing the fields and calling onBackPressed leaves the map view.
                            // needReset is false here, so the new position is kept.
                            hideUnsetFields(false)
                            onBackPressed()
                        }
                    },
                    {
                        Log.e("GEO_ERROR", it.toString() + " - ${it.printStackTrace()}")
                    }
                )
            } else {
                // Latitude and longitude come from the displayed text rather than from lat and
                // long, so that text must parse as a Double, or this throws NumberFormatException.
                geofenceObject.latitude = latitudeVal.text.toString().toDouble()
                geofenceObject.longitude = longitudeVal.text.toString().toDouble()
                geofenceObject.radius = radius!!
                geofenceObject.zoomLevel = zoom
                geofenceObject.enabled = if (activationSwitch.isChecked)  1 else 0

                geofenceApi.editGeofence(geofenceObject).subscribe(
                    {
                        if (it.error!= null){
                            if (it.error.code == "USRSESSEXP") {
                                connect("onSaveMapPress", null)
                            } else {
                                errorToast(this@GeofenceSettings, getString(R.string.error_edit_geofence))
                            }
                        } else {
                            geofenceObject = it
                            // Storage is rewritten after every edit, whatever the enabled flag or
                            // the linked device; only the service start below checks them.
                            removeGeofenceFromDeviceStorage(geofenceObject)
                            saveGeofenceToDeviceStorage(geofenceObject)
                            successToast(this@GeofenceSettings, getString(R.string.success_edit_geofence))

                            setGeofenceToClickedPosition(LatLng(geofenceObject.latitude, geofenceObject.longitude), geofenceObject.zoomLevel)

                            onBackPressed()

                            // Unlike the storage update above, the service is started only for an
                            // enabled geofence linked to this phone's device.
                            if(geofenceObject.enabled == 1 && mobileDevice != null && mobileDevice!!.checked && mobileDevice!!.uniqueId == uuidFromDevice){
                                startOrStopGeofencingService()
                            }
                        }
                    },
                    {
                        Log.e("GEO_ERROR", it.toString() + " - ${it.printStackTrace()}")
                    }
                )
            }
        } else {
            messageToast(this@GeofenceSettings, getString(R.string.message_set_circle))
        }
    }

    /**
     * The parameter shadows the field, but the enabled test below reads the field geofenceObject.
     * On success the geofence is stored, the device is checked in the list, and the service starts
     * when the device is this phone.
     */
    private fun linkDeviceToGeofence(geofenceObject: GeofenceObject, mobileDevice: MobileDevice){
        geofenceApi.linkDeviceToGeofence(geofenceObject, mobileDevice).subscribe(
            {
                if (it.error != null) {
                    errorToast(this@GeofenceSettings, getString(R.string.error_link_mobile_device))
                } else {
                    if (!it.success) {
                        errorToast(this@GeofenceSettings, getString(R.string.error_link_mobile_device))
                    } else {
                        successToast(this@GeofenceSettings, getString(R.string.success_phone_create_and_link))
                        saveGeofenceToDeviceStorage(geofenceObject)
                        mobileDevice.checked = true
                        viewAdapter.notifyDataSetChanged()

                        if (mobileDevice.uniqueId == uuidFromDevice && this.geofenceObject.enabled == 1)
                            startOrStopGeofencingService()
                    }
                }
            },
            LinkDeviceErrorConsumer
        )
    }

    /**
     * A server error and a false success give the same toast; network errors go to
     * GeofenceSettingsUnlinkErrorHandler.
     */
    private fun unlinkDeviceFromGeofence(geofenceObject: GeofenceObject, mobileDevice: MobileDevice){
        geofenceApi.unlinkDeviceFromGeofence(geofenceObject, mobileDevice).subscribe(
            {
                if (it.error != null) {
                    errorToast(this@GeofenceSettings, getString(R.string.error_unlink_mobile_device))
                } else {
                    if (!it.success) {
                        errorToast(this@GeofenceSettings, getString(R.string.error_unlink_mobile_device))
                    } else {
                        // The unlinked device is unchecked; only this phone's unlinking drops the
                        // stored geofence.
                        mobileDevice.checked = false
                        if (mobileDevice.uniqueId == uuidFromDevice) {
                            removeGeofenceFromDeviceStorage(geofenceObject)
                            startOrStopGeofencingService()
                        }
                    }
                }
            },
            GeofenceSettingsUnlinkErrorHandler
        )
    }

    /**
     * replace is passed with the device to DeleteMobileDeviceConsumer; errors go to
     * DeleteMobileDeviceErrorConsumer.
     */
    private fun deleteMobileDevice(mobileDevice: MobileDevice, replace: Boolean) {
        geofenceApi.deleteMobileDevice(mobileDevice).subscribe(
            DeleteMobileDeviceConsumer(this@GeofenceSettings, mobileDevice, replace),
            DeleteMobileDeviceErrorConsumer
        )
    }

    /**
     * Each call opens a fresh editor and keeps it in the shared field. commit writes
     * synchronously, so the change is on disk before the caller continues, for example before the
     * service is started.
     */
    fun removeGeofenceFromDeviceStorage(geofenceObject: GeofenceObject) {
        sharedPreferencesEditor = sharedPreferences.edit()

        if (mobileDevice == null){
            // With no current device, every key containing "geofence-" is removed, along with
            // uuid and this user's access and refresh tokens. The removals sit inside the loop,
            // so if no such key exists, nothing is removed.
            val geofenceList = (sharedPreferences.all).filter { entry ->
                entry.key.contains("geofence-")
            }

            for (value in geofenceList){
                sharedPreferencesEditor.remove(value.key)
                sharedPreferencesEditor.remove("lastEvent-" + geofenceObject.id)
                sharedPreferencesEditor.remove("uuid")
                sharedPreferencesEditor.remove("accessToken-$userId")
                sharedPreferencesEditor.remove("refreshToken-$userId")
            }
        } else {
            // With a device registered, only this geofence's key is removed; its lastEvent entry
            // and the stored credentials stay.
            sharedPreferencesEditor.remove("geofence-" + geofenceObject.id)
        }
        sharedPreferencesEditor.commit()
    }

    /**
     * Clears every key containing "geofence-". The uuid and this user's tokens are cleared only
     * when at least one such key exists, and lastEvent keys are left in place.
     */
    fun removeAllFromDeviceStorage(){
        sharedPreferencesEditor = sharedPreferences.edit()
        val geofenceList = (sharedPreferences.all).filter { entry ->
            entry.key.contains("geofence-")
        }

        for (value in geofenceList){
            sharedPreferencesEditor.remove(value.key)
            sharedPreferencesEditor.remove("uuid")
            sharedPreferencesEditor.remove("accessToken-$userId")
            sharedPreferencesEditor.remove("refreshToken-$userId")
        }
        sharedPreferencesEditor.commit()
    }

    /**
     * Needs a geofence. An existing device is deleted with replace true. Otherwise a new record is
     * created, and on success it is stored, added to the list, marked as current and linked.
     */
    fun setCurrentDevice() {
        if (!this::geofenceObject.isInitialized) {
            messageToast(this, "You must have a geofence to add a device")
        } else {
            if (mobileDevice != null) {
                deleteMobileDevice(mobileDevice!!, true)
            }
            else {
                // The same random UUID fills both id fields. A retry after an expired session runs
                // this method again and so generates a new UUID.
                val uniqueId = UUID.randomUUID().toString()
                val model = Build.MODEL
                val manufacturer = Build.MANUFACTURER
                val android = getAndroidVersion()
                val mobileDeviceCreation = MobileDeviceCreateObject(userId!!,
                    uniqueId,
                    uniqueId,
                    model,
                    manufacturer,
                    android
                )
                geofenceApi.saveNewMobileDevice(mobileDeviceCreation).subscribe(
                    {
                        if (it.error!= null) {
                            if (it.error.code == "USRSESSEXP") {
                                connect("setCurrentDevice", null)
                            } else {
                                Log.e("GEO_ERROR", it.error.code)
                                Log.e("GEO_ERROR", it.error.data.name)
                            }
                        } else {
                            mobileDevice = it

                            this.sharedPreferencesEditor = sharedPreferences.edit()
                            // The uuid and the device's token are saved under "uuid" and
                            // "refreshToken-<userId>", so for userId 12 the key is
                            // "refreshToken-12". The token comes from the device record, not from
                            // the refreshToken extra.
                            sharedPreferencesEditor.putString("uuid", mobileDevice!!.uniqueId)
                            sharedPreferencesEditor.putString("refreshToken-$userId", mobileDevice!!.token)
                            sharedPreferencesEditor.commit()

                            // From here this phone matches uuidFromDevice, which
                            // linkDeviceToGeofence checks before starting the service.
                            uuidFromDevice = mobileDevice!!.uniqueId

                            mobileDevice!!.isCurrentDevice = true
                            mobileDeviceList.add(mobileDevice!!)
                            viewAdapter.notifyDataSetChanged()

                            useCurrentDeviceButton.text = getString(R.string.deviceButtonReplace)

                            linkDeviceToGeofence(geofenceObject, mobileDevice!!)
                        }
                    },
                    GeofenceSettingsSetCurrentDeviceErrorHandler
                )
            }
        }
    }

    /**
     * On API 29 with release "10", this yields "Android SDK: 29 (10)".
     */
    private fun getAndroidVersion(): String {
        val release = Build.VERSION.RELEASE
        val sdkVersion = Build.VERSION.SDK_INT
        return "Android SDK: $sdkVersion ($release)"
    }

    /**
     * Stores the geofence as a string set under "geofence-<id>", so for id 7 the key is
     * "geofence-7", with entries such as "radius=1.5". A set has no order, so readers must find
     * values by their "name=" prefix. The geofence's lastEvent entry is cleared at the same time.
     */
    private fun saveGeofenceToDeviceStorage(geofenceObject: GeofenceObject){
        val stringSetFromGeofence = hashSetOf(
            "geofenceId=${geofenceObject.id}",
            "locationId=${geofenceObject.locationId}",
            "latitude=${geofenceObject.latitude}",
            "longitude=${geofenceObject.longitude}",
            "radius=${geofenceObject.radius}",
            "userId=$userId"
        )

        this.sharedPreferencesEditor = sharedPreferences.edit()
        sharedPreferencesEditor.remove("geofence-" + geofenceObject.id)
        sharedPreferencesEditor.remove("lastEvent-" + geofenceObject.id)
        sharedPreferencesEditor.putStringSet("geofence-" + geofenceObject.id, stringSetFromGeofence)
        sharedPreferencesEditor.commit()
    }

    /**
     * Trades refreshToken for a new session. On success the API, this activity and the webview get
     * the new id, and the failed call is replayed by name. Any failure shows a toast and closes
     * the activity.
     */
    fun connect(previousCall: String, mobileDevice: MobileDevice?) {
        geofenceApi.connect(refreshToken!!).subscribe(
            {
                if(it.error != null) {
                    errorToast(this, "error identifying user. Closing geofencing page.")
                    finish()
                } else {
                    geofenceApi.changeSession(it.sessionId)
                    this.sessionId = it.sessionId
                    WebviewSingletonMethods.sendSessionIdToWebview(it.sessionId)
                    doPreviousCall(previousCall, mobileDevice)
                }
            },
            {
                errorToast(this, "error identifying user. Closing geofencing page.")
                finish()
            }
        )
    }

    /**
     * GONE hides the labels and values without keeping their space. onStart hides them, and a
     * successful create shows them.
     */
    fun hideUnsetFields(hide: Boolean) {
        if (hide. not()){
            latitudeText.visibility = View.VISIBLE
            latitudeVal.visibility = View.VISIBLE
            longitudeText.visibility = View.VISIBLE
            longitudeVal.visibility = View.VISIBLE
            radiusText.visibility = View.VISIBLE
            radiusVal.visibility = View.VISIBLE
        } else {
            latitudeText.visibility = View.GONE
            latitudeVal.visibility = View.GONE
            longitudeText.visibility = View.GONE
            longitudeVal.visibility = View.GONE
            radiusText.visibility = View.GONE
            radiusVal.visibility = View.GONE
        }
    }

    /**
     * The names must match what callers pass to connect; a name that matches no case replays
     * nothing. The delete case needs a non-null device and always replays with replace false.
     */
    private fun doPreviousCall(previousCall: String, mobileDevice: MobileDevice?) {
        when (previousCall) {
            "setCurrentDevice" -> setCurrentDevice()
            "deleteMobileDevice" -> deleteMobileDevice(mobileDevice!!, false)
            "onActivationSwitchChange" -> onActivationSwitchChange()
            "onSaveMapPress" -> onSaveMapPress()
        }
    }

    /**
     * Shows either the spinner or the main container, never both.
     */
    fun setLoading(isLoading: Boolean){
        if (isLoading){
            loadingSpinner.visibility = View.VISIBLE
            mainContainer.visibility = View.GONE
        } else {
            loadingSpinner.visibility = View.GONE
            mainContainer.visibility = View.VISIBLE
        }
    }
}
