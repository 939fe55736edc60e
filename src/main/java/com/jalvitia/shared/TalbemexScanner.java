/*
 * Scanner that leaves camera detection to a DMSDetectorView instead of reading frames itself.
 * onStart adds the view behind the web view and initializes it with the configured username, the
 * password from the JSON config, a symbology mask and two listeners. After that, onResume and
 * onPause start and stop the view, and onStop removes it. Decoded barcodes and resolved image
 * content both end in handleScan, which posts a ScannedBarcode with source talbemex to
 * scanHandler. onStart must run before onResume, onPause or onStop, since those methods use
 * scannerView.
 */
package com.jalvitia.shared;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;
import com.talbemex.dis.interfaces.DISExtendedListener;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReadResult;
import com.talbemex.dms.readers.ReaderOptions;
import com.talbemex.dms.readers.image.VideoCaptureReader;
import com.talbemex.dms.resolver.ContentItem;
import com.talbemex.dms.resolver.ResolvedContent;

import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scanner backed by the Talbemex detector view. Each result reaches scanHandler as a
 * ScannedBarcode in Message.obj.
 */
public class TalbemexScanner implements ScannerInterface {
    
    static String TAG = "EC";
    
    CordovaWebView webView;
    Handler scanHandler;
    
    String password;

    DMSDetectorView scannerView = null;

    private VideoCaptureReader mZxingReader = null;

    DISExtendedListener mListener = new DISExtendedListener() {

        @Override
        public void onResolved(ResolvedContent resolvedContent) {
            // Uses the title of the first content item. An empty item list is ignored.
            if (resolvedContent.getContentItems().isEmpty()) {
                return;
            }
            handleScan(resolvedContent.getContentItems().get(0).getTitle(), "TALBEMEX_IMAGE");
        }

        @Override
        public boolean onImageDetection(ReadResult readResult) {

            Payload payload = readResult.getDecodedPayload();
            // Representations are tried in a fixed order and the first non-null one wins. A
            // payload offering both Code 128 and QR text is therefore reported with its Code 128
            // text.
            String code = payload.getRepresentation(Payload.BasicRepresentation.Code_128);
            if (code == null)
                code = payload.getRepresentation(Payload.BasicRepresentation.Code_39);
            if (code == null)
                code = payload.getRepresentation(Payload.BasicRepresentation.ITF);
            if (code == null)
                code = payload.getRepresentation(Payload.BasicRepresentation.EAN_13);
            if (code == null)
                code = payload.getRepresentation(Payload.BasicRepresentation.EAN_8);
            if (code == null)
                code = payload.getRepresentation(Payload.BasicRepresentation.UPC_A);
            if (code == null)
                code = payload.getRepresentation(Payload.BasicRepresentation.UPC_E);
            if (code == null)
                code = payload.getRepresentation(Payload.BasicRepresentation.QRCode);
            if (code == null)
                code = payload.getRepresentation(Payload.BasicRepresentation.DataBar);

            // Returns true when the result is handled as a barcode or a Talbemex image, and false
            // for any other symbology.
            if (code != null)
            {
                // The type sent is the payload's symbology name, not the representation that
                // matched.
                handleScan(code, payload.getSymbology().getName());
            }
            else if (payload.getSymbology() == BaseReader.ImageSymbology.Image_Talbemex){
                // Image_Talbemex payloads are only logged here, yet they still count as handled.
                Log.i(TAG, "Detected Image Talbemex");
            }
            else 
            {
                return false;
            }
            
            return true;
        }
        
        void handleScan(String text, String type) {
            try {
                
                // Any exception while building or sending the message is printed, and that scan is
                // lost.
                ScannedBarcode scan = new ScannedBarcode(text, type, "talbemex");
                Message msg = new Message();
                msg.obj = scan;

                scanHandler.sendMessage(msg);      
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onAudioDetection(ReadResult readResult) {
            Log.i(TAG, "Detected Audio Talbemex");
            // Audio detections are logged and reported as handled without posting anything.
            return true;
        }
    };

    DISErrorListener mErrorListener = new DISErrorListener() {
        /**
         * @param error Type of occurred error
         * @param detail Detail information in string format
         */
        @Override
        public void onError(DMSDetectorView.DISError error, String detail) {
            Log.i(TAG, "Talbemex Error " + detail + " errorCode=" + error);
        }
    };

    public TalbemexScanner(CordovaWebView pWebview, Handler pScanhandler, JSONObject json) {
        webView = pWebview;
        scanHandler = pScanhandler;

        try {
            // Without a password key, the view is initialized with an empty password.
            password = json.getString("password");
        } catch (JSONException e) {
            password = "";
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {

        scannerView = new DMSDetectorView(webView.getContext(), null);
        scannerView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        
        FrameLayout parent = (FrameLayout) webView.getView().getParent();
        
        parent.addView(scannerView,0);

        // The detect-region and aiming overlays are hidden, and resolved content is looked up at
        // Settings.TalbemexResolverUrl.
        scannerView.showDetectRegion(webView.getContext(), false);
        scannerView.showAimingView(false);
        scannerView.setResolverURL(Settings.TalbemexResolverUrl);

        try {
            // The mask combines the two image symbologies with the library-defined barcode bits
            // OR'd in below.
            int SYMBOLOGIES_MASK = BaseReader.buildSymbologyMask(
                    BaseReader.ImageSymbology.Image_Talbemex,
                    BaseReader.ImageSymbology.Image_SmartLabel);

            // barcode symbologies
            SYMBOLOGIES_MASK |= 0x190ff0;

            ReaderOptions lOptions = new ReaderOptions();

            scannerView.initialize(
                Settings.TalbemexUsername,
                password,
                mListener,
                mErrorListener,
                SYMBOLOGIES_MASK,
                lOptions
            );
        } catch (Exception e) {
            // An initialization failure is only printed; onResume still calls start on the view.
            e.printStackTrace();
        } 
    }

    private void processReadResults(List<ReadResult> results, boolean updateResolver) {
        // Splits each payload string on dots. When there are at least five parts, it calls
        // excDidScanCode in the page with the last part as the url and the second as the payload,
        // so a.b.c.d.e passes e and b. Both values are JSON-quoted, so they are embedded as string
        // literals.
        for (ReadResult readResult: results) {
            Payload payload = readResult.getDecodedPayload();
            String payloadString = payload.getPayloadString();
            Log.i("EC", "ALEX digmarc scan " + payloadString);

            String[] split = payloadString.split("\\.");

            if (split.length >= 5) {
                String url = split[split.length - 1];
                String payload2 = split[1];

                webView.loadUrl("javascript:excDidScanCode(" + JSONObject.quote(url) + ", " + JSONObject.quote(payload2) + ", 'talbemex')");
            }
        }

    }

    @Override
    public void onResume() {
        scannerView.start();
    }

    @Override
    public void onPause() {
        scannerView.stop();
    }

    @Override
    public void onStop() {
        // Removal goes through SharedCameraHelper.hideAndRemoveView, so a later onStart creates a
        // new view.
        SharedCameraHelper.hideAndRemoveView(scannerView);
    }
}
