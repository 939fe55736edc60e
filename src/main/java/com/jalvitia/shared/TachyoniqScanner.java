/*
 * Drives a CortexDecoderLibrary camera decoder for a Cordova web view. The constructor reads the
 * camera mode, license and duty cycle settings from a JSON config, sets a region of interest and
 * the allowed symbologies, then requests license activation. Lifecycle calls place the camera
 * preview beneath the web view and start or stop decoding. While decoding is on, an optional duty
 * cycle switches the decoder on and off through delayed callbacks on dutyCycleHandler, guarded by
 * the shared isDecoding flag. Each decoded string arrives through the library callback and is
 * posted to scanHandler as a ScannedBarcode message.
 */
package com.jalvitia.shared;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.codecorp.decoder.CortexDecoderLibrary;
import com.codecorp.decoder.CortexDecoderLibraryCallback;
import com.codecorp.licensing.LicenseCallback;
import com.codecorp.licensing.LicenseStatusCode;
import com.codecorp.symbology.Symbologies;
import com.codecorp.symbology.SymbologyType;
import com.codecorp.util.Codewords;

import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class TachyoniqScanner implements ScannerInterface, CortexDecoderLibraryCallback {

  static String TAG = TachyoniqScanner.class.getSimpleName();

  CortexDecoderLibrary mCortexDecoderLibrary;

  private FrameLayout mCameraFrame;

  private View mCameraPreview;

  CordovaWebView webView;

  String clientId, licenseKey;

  /**
   * The constructor replaces the Handler created by this initializer. Handler() binds to the
   * Looper of the constructing thread, so duty cycle callbacks run on that thread, and the scanner
   * must be built on a thread that has a Looper.
   */
  Handler scanHandler, dutyCycleHandler = new Handler();

  /**
   * startDecoding sets this flag and stopDecoding clears it. The delayed duty cycle steps check
   * it, so a step that runs after a stop does nothing.
   */
  boolean isDecoding = false;

  /**
   * Both values stay 0 unless configureDutyCycle parses a valid pair. If either value is zero, no
   * duty cycle runs and decoding stays on continuously.
   */
  int onTimeMs = 0;
  int offTimeMs = 0;

  public TachyoniqScanner(CordovaWebView webView, Handler scanHandler, final JSONObject config) {
    this.webView = webView;
    this.scanHandler = scanHandler;
    this.dutyCycleHandler = new Handler();

    // config looks like this
    /*
    {
        "duty_cycle" : "1000,1000",
        "camera_mode" : "rear",
        "client_id" : "YOUR_CLIENT_ID",
        "license_key" : "YOUR_LICENSE_KEY"
    }
    */

    String camera_mode = "";
	// If camera_mode is missing, the empty string is still passed to sharedObject.
	try {
        camera_mode = config.getString("camera_mode");
    } catch (JSONException e) {
        e.printStackTrace();
    }


    mCortexDecoderLibrary = CortexDecoderLibrary.sharedObject(webView.getContext(), camera_mode);
    mCortexDecoderLibrary.enableBeepPlayer(false);

    View webVw = webView.getView();

    // The view size is read only once, here, so the region of interest is not recomputed if the
    // view is later resized.
    int screenH = webVw.getHeight();
    int screenW = webVw.getWidth();

	// Both keys are read in one try block. If client_id is present but license_key is missing, the
	// client id already read is also reset to the empty string.
	try {
        clientId = config.getString("client_id");
        licenseKey = config.getString("license_key");
	} catch (JSONException e) {
		clientId = "";
		licenseKey = "";
        e.printStackTrace();
    };

	// The duty cycle is parsed before logging, so the log shows the final values, 0 and 0 when
	// parsing fails.
	configureDutyCycle(config);
	Log.d(TAG, "parsed duty cycle as " + onTimeMs + "ms ON and " + offTimeMs + "ms OFF");

	mCortexDecoderLibrary.enableROIDecoding(true);

	// For a 1080x1920 view this call receives 0, 345, 1080 and 844, because the int casts truncate
	// 1920*0.18 and 1920*0.44.
	mCortexDecoderLibrary.setRegionOfInterest(0,(int)(screenH*0.18),screenW, (int)(screenH*0.44),true); //values used for x and y should be in absolute pixels
	mCortexDecoderLibrary.ensureRegionOfInterest(true);
	configureSymbologies();

    // Both callbacks are registered before the license is activated, so a listener is already in
    // place for the activation result and for decode results.
    mCortexDecoderLibrary.setCallback(this);
    mCortexDecoderLibrary.setLicenseCallback(new LicenseCallback() {
    	@Override
    	public void onActivationResult(LicenseStatusCode licenseStatusCode) {
        Log.d(TAG, "onActivationResult:" + licenseStatusCode);
    		switch(licenseStatusCode)
    		{
    			case LicenseStatus_LicenseValid:
    				break;
    			case LicenseStatus_LicenseExpired:
    				break;
    		}
    	}

    	@Override
    	public void onDeviceIDResult(int i, String s) {

    	}
    });
    // The customer id is set before activateLicense is called with the key.
    mCortexDecoderLibrary.setEDKCustomerID(clientId);
    mCortexDecoderLibrary.activateLicense(licenseKey);
  }

  /**
   * Parses duty_cycle as "on,off" in milliseconds, so "1000,1000" gives 1000 ms on and 1000 ms
   * off. split with limit 0 drops trailing empty strings, so "1000," yields one part and the
   * method returns with both values unchanged. If only the second number fails to parse, onTimeMs
   * is already set but offTimeMs keeps its old value; with the default 0, the duty cycle stays
   * off.
   */
  void configureDutyCycle(JSONObject config) {
    try {
		String configed = config.getString("duty_cycle");
		String[] parts= configed.split(",", 0);
		
		if (parts.length != 2) {
			return;
		}
		
		onTimeMs = Integer.parseInt(parts[0]);
		offTimeMs = Integer.parseInt(parts[1]);
    } catch (NumberFormatException ne) {
    	ne.printStackTrace();
    } catch (JSONException je) {
    	je.printStackTrace();
    }
  }
  
  /**
   * No symbology appears in both the enabled and the disabled set, so the order of the two calls
   * does not change the result. Each setting is applied through the web view's Context.
   */
  void configureSymbologies() {
	  enableSymbologies();
	  disableSymbologies();
  }
  
  void enableSymbologies() {
	  Symbologies.EAN13Properties ean13 = new Symbologies.EAN13Properties();
	  ean13.setEnabled(webView.getContext(), true);

	  Symbologies.UPCAProperties upca = new Symbologies.UPCAProperties();
	  upca.setEnabled(webView.getContext(), true);

	  Symbologies.UPCEProperties upce = new Symbologies.UPCEProperties();
	  upce.setExpansionEnabled(webView.getContext(), true);
	  upce.setEnabled(webView.getContext(), true);

	  Symbologies.Code128Properties code128 = new Symbologies.Code128Properties();
	  code128.setEnabled(webView.getContext(), true);
	  // Code 128 and Code 39 are the only enabled symbologies given a minimum character setting,
	  // and both use 4.
	  code128.setMinChars(webView.getContext(), 4);

	  Symbologies.Interleaved2of5Properties interleaved2of5 = new Symbologies.Interleaved2of5Properties();
	  interleaved2of5.setEnabled(webView.getContext(), true);

	  //******* Common EAN8 Setup ********* /
	  Symbologies.EAN8Properties ean8 = new Symbologies.EAN8Properties();
	  ean8.setEnabled(webView.getContext(), true);
	  
	  Symbologies.DataMatrixProperties dataMatrix = new Symbologies.DataMatrixProperties();
	  dataMatrix.setEnabled(webView.getContext(), true);
	  
	  Symbologies.GS1DataBar14Properties gs1DataBar14 = new Symbologies.GS1DataBar14Properties();
	  gs1DataBar14.setEnabled(webView.getContext(), true);

	  Symbologies.Code39Properties code39 = new Symbologies.Code39Properties();
	  code39.setEnabled(webView.getContext(), true);
	  code39.setMinChars(webView.getContext(), 4);

	  //******* Common QR Setup ********* /

	  Symbologies.QRProperties qrProperties = new Symbologies.QRProperties();
	  qrProperties.setEnabled(webView.getContext(), true);
	  
	  Symbologies.MicroQRProperties microQRProperties = new Symbologies.MicroQRProperties();
	  microQRProperties.setEnabled(webView.getContext(), true);
  }
  
  /**
   * Turns off each listed symbology; none of them appears in enableSymbologies.
   */
  void disableSymbologies() {
	  Symbologies.AustraliaPostProperties australiaPost = new Symbologies.AustraliaPostProperties();
	  australiaPost.setEnabled(webView.getContext(), false);
	  
	  Symbologies.AztecProperties aztec = new Symbologies.AztecProperties();
	  aztec.setEnabled(webView.getContext(), false);
	  
	  Symbologies.BC412Properties bC412 = new Symbologies.BC412Properties();
	  bC412.setEnabled(webView.getContext(), false);
	  
	  Symbologies.CanadaPostProperties canadaPostProperties = new Symbologies.CanadaPostProperties();
	  canadaPostProperties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.CodabarProperties codabarProperties = new Symbologies.CodabarProperties();
	  codabarProperties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.CodablockFProperties codablockFProperties = new Symbologies.CodablockFProperties();
	  codablockFProperties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.Code11Properties code11Properties = new Symbologies.Code11Properties();
	  code11Properties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.Code32Properties code32Properties = new Symbologies.Code32Properties();
	  code32Properties.setEnabled(webView.getContext(), false);

	  Symbologies.Code49Properties code49Properties = new Symbologies.Code49Properties();
	  code49Properties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.Code93Properties code93Properties = new Symbologies.Code93Properties();
	  code93Properties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.CompositeCodeProperties compositeCode = new Symbologies.CompositeCodeProperties();
	  compositeCode.setEnabled(webView.getContext(), false);
	  
	  Symbologies.DotCodeProperties dotCodeProperties = new Symbologies.DotCodeProperties();
	  dotCodeProperties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.DutchPostProperties dutchPost = new Symbologies.DutchPostProperties();
	  dutchPost.setEnabled(webView.getContext(), false);
	  
	  Symbologies.GoCodeProperties goCode = new Symbologies.GoCodeProperties();
	  goCode.setEnabled(webView.getContext(), false);
	  
	  Symbologies.GridMatrixProperties gridMatrix = new Symbologies.GridMatrixProperties();
	  gridMatrix.setEnabled(webView.getContext(), false);
	  
	  Symbologies.HanXinCodeProperties hanxin = new Symbologies.HanXinCodeProperties();
	  hanxin.setEnabled(webView.getContext(), false);
	  
	  Symbologies.HongKong2of5Properties honghong2of5 = new Symbologies.HongKong2of5Properties();
	  honghong2of5.setEnabled(webView.getContext(), false);
	  
	  Symbologies.IATA2of5Properties iata2of5 = new Symbologies.IATA2of5Properties();
	  iata2of5.setEnabled(webView.getContext(), false);
	  
	  Symbologies.JapanPostProperties japanPost = new Symbologies.JapanPostProperties();
	  japanPost.setEnabled(webView.getContext(), false);
	  
	  Symbologies.KoreaPostProperties koreaPost = new Symbologies.KoreaPostProperties();
	  koreaPost.setEnabled(webView.getContext(), false);
	  
	  Symbologies.Matrix2of5Properties matrix2of5 = new Symbologies.Matrix2of5Properties();
	  matrix2of5.setEnabled(webView.getContext(), false);
	  
	  Symbologies.MaxiCodeProperties maxiCode = new Symbologies.MaxiCodeProperties();
	  maxiCode.setEnabled(webView.getContext(), false);

	  Symbologies.MicroPDF417Properties microPDF = new Symbologies.MicroPDF417Properties();
	  microPDF.setEnabled(webView.getContext(), false);
	  
	  Symbologies.MSIPlesseyProperties Plessey = new Symbologies.MSIPlesseyProperties();
	  Plessey.setEnabled(webView.getContext(), false);
	  
	  Symbologies.NEC2of5Properties nec2of5 = new Symbologies.NEC2of5Properties();
	  nec2of5.setEnabled(webView.getContext(), false);
	  
	  Symbologies.PDF417Properties pdf417 = new Symbologies.PDF417Properties();
	  pdf417.setEnabled(webView.getContext(), false);
	  
	  Symbologies.PharmacodeProperties pharmacodeProperties = new Symbologies.PharmacodeProperties();
	  pharmacodeProperties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.PlesseyProperties plessey = new Symbologies.PlesseyProperties();
	  plessey.setEnabled(webView.getContext(), false);
	  
	  Symbologies.RoyalMailProperties royalMail = new Symbologies.RoyalMailProperties();
	  royalMail.setEnabled(webView.getContext(), false);
	  
	  Symbologies.Straight2of5Properties straight2of5 = new Symbologies.Straight2of5Properties();
	  straight2of5.setEnabled(webView.getContext(), false);
	  
	  Symbologies.TelepenProperties telepen = new Symbologies.TelepenProperties();
	  telepen.setEnabled(webView.getContext(), false);

	  Symbologies.TriopticProperties triopticProperties = new Symbologies.TriopticProperties();
	  triopticProperties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.UPUProperties upu = new Symbologies.UPUProperties();
	  upu.setEnabled(webView.getContext(), false);
	  
	  Symbologies.USPSIntelligentMailProperties mailProperties = new Symbologies.USPSIntelligentMailProperties();
	  mailProperties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.USPSPlanetProperties planetProperties = new Symbologies.USPSPlanetProperties();
	  planetProperties.setEnabled(webView.getContext(), false);
	  
	  Symbologies.USPSPostnetProperties postnetProperties = new Symbologies.USPSPostnetProperties();
	  postnetProperties.setEnabled(webView.getContext(), false);
  }

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		mCameraPreview = mCortexDecoderLibrary.getCameraPreview();
    FrameLayout parentView = (FrameLayout)webView.getView().getParent();
    parentView.addView(mCameraPreview, 0);
    mCortexDecoderLibrary.startCameraPreview();
    startDecoding();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
    mCortexDecoderLibrary.startCameraPreview();
    startDecoding();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
    mCortexDecoderLibrary.stopCameraPreview();
    stopDecoding();
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
    stopDecoding();
    ViewGroup p = (ViewGroup) mCameraPreview.getParent();
    p.removeView(mCameraPreview);
	}

	/**
	 * The library calls this for each single decode. NUL characters are removed from the text, and
	 * the library converts the symbology type to a name. The ScannedBarcode is sent as
	 * Message.obj, so its consumer handles it on scanHandler's thread. Any exception is printed
	 * and swallowed rather than passed back into the library callback.
	 */
	public void receivedDecodedData(String recognizedString, SymbologyType type) {
	  try {
  		recognizedString = recognizedString.replace("\0", "");
  		ScannedBarcode barcode =new ScannedBarcode(recognizedString, CortexDecoderLibrary.stringFromSymbologyType(type), "tachyoniq");
  		Message msg = new Message();
  		msg.obj = barcode;
  		scanHandler.sendMessage(msg);
	  } catch(Exception e) {
      e.printStackTrace();
	  }
	}

	/**
	 * The remaining callbacks ignore their data; only single decodes reaching receivedDecodedData
	 * are forwarded.
	 */
	public void receiveBarcodeCorners(int[] corners) {}

	public void receiveMultipleBarcodeCorners(List<int[]> corners) {}

	public void receivedMultipleDecodedData(String[] recognizedString, SymbologyType recognizedType[]) {
		Log.i(TAG, "enableBeepPlayer");
	}

	public void receivedDecodedCodewordsData(Codewords codewords) {}

	public void barcodeDecodeFailed(boolean isMulti) {}

	public void multiFrameDecodeCount(int count) {}
	
	/**
	 * The guard keeps a second call from starting another chain of duty cycle callbacks alongside
	 * the first one.
	 */
	public void startDecoding() {
		if (isDecoding) {
			return;
		}
		isDecoding = true;
		startDutyCycle();
	}
	
	/**
	 * The flag is cleared and any pending on or off callback is removed, so decoding is not
	 * restarted.
	 */
	public void stopDecoding() {
		isDecoding = false;
		dutyCycleHandler.removeCallbacksAndMessages(null);
		mCortexDecoderLibrary.stopDecoding();
	}
	
	/**
	 * Turns decoding on and, when both times are non-zero, schedules dutyCycleOff after onTimeMs.
	 * With 1000,1000, decoding runs from 0 to 1000 ms, is off until 2000 ms, then restarts, and
	 * this repeats until stopDecoding. If either time is 0, no callback is posted and decoding
	 * stays on. The isDecoding check makes any call after stopDecoding do nothing.
	 */
	public void startDutyCycle() {
		if (!isDecoding) {
			return;
		}

		mCortexDecoderLibrary.startDecoding();
		if (onTimeMs != 0 && offTimeMs != 0) {
			dutyCycleHandler.postDelayed(new Runnable() {
				public void run() {
					dutyCycleOff();
				}
			}, onTimeMs);
		}
	}
	
	/**
	 * Stops the decoder for the off phase and schedules startDutyCycle after offTimeMs. If
	 * decoding has been stopped, it returns without rescheduling.
	 */
	private void dutyCycleOff() {
		if (!isDecoding) {
			return;
		}
		
		mCortexDecoderLibrary.stopDecoding();
		dutyCycleHandler.postDelayed(new Runnable() {
			public void run() {
				startDutyCycle();
			}
		}, offTimeMs);
	}
}
