/*
 * Bridges the Qt native side to Android services: dialogs, window and status-bar settings,
 * sharing, gallery photos, contacts, the camera, runtime permissions, encrypted key-value storage,
 * PDF rendering, NFC, network monitoring, service discovery and speech recognition. The native
 * code calls the public static methods. Many of them move their work onto the UI thread with
 * runOnUiThread and answer later by passing the caller's long reference to a matching native
 * callback. Features that need a permission go through checkAndRequestPermission and return an
 * empty result at first. A listener registered with VPlayHelper then either reports the grant
 * through a "...PermissionGranted" callback or retries the call. Static fields hold state shared
 * between calls: the queued permission set, the single speech session, the network callback, the
 * discovery listener and the last status bar style, which getEdgeInsets reads.
 */
package net.brineza.helper;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brineza.helper.pref.WasistoEncryptedSharedPreferences;
import net.brineza.plugins.IPluginActivity;
import net.brineza.support.AlertDialogBuilderAdapter;

import org.qtproject.qt5.android.QtActivityDelegate;
import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.QtApplication;

public class NativeUtils {
    /**
     * Request codes tell results apart in the plugin listeners: REQUEST_IMAGE and
     * REQUEST_IMPORT_CONTACT are matched in onPluginActivityResult. REQUEST_PERMISSION is public
     * because every permission request in this class uses it, and each permission listener
     * compares against it before acting.
     */
    private final static int REQUEST_IMAGE = 234;
    private final static int REQUEST_IMPORT_CONTACT = 236;
    public final static int REQUEST_PERMISSION = 235;

    /**
     * Integer codes sent by the caller of setSoftInputMode. Its switch maps them to WindowManager
     * adjust flags, and any other value leaves only SOFT_INPUT_STATE_UNCHANGED in the result.
     */
    private final static int SOFT_INPUT_MODE_UNSPECIFIED = 0;
    private final static int SOFT_INPUT_MODE_ADJUST_RESIZE = 1;
    private final static int SOFT_INPUT_MODE_ADJUST_PAN = 2;
    private final static int SOFT_INPUT_MODE_ADJUST_NOTHING = 3;

    /**
     * Orientation codes sent by the caller and translated by toNativeOrientation. DEFAULT (0) and
     * any unlisted value share the same branch there.
     */
    private static final int SCREEN_ORIENTATION_UNSPECIFIED = -1;
    private static final int SCREEN_ORIENTATION_DEFAULT = 0;
    private static final int SCREEN_ORIENTATION_SENSOR = 1;
    private static final int SCREEN_ORIENTATION_PORTRAIT = 2;
    private static final int SCREEN_ORIENTATION_LANDSCAPE = 3;

    /**
     * Permissions queued by requestPermissions and sent together after a 100 ms delay. It is a
     * synchronized set because callers may add from any thread while the flush runs on the main
     * looper, and the set collapses a permission requested twice into one entry.
     */
    private static final Set<String> m_requestPermissions = Collections.synchronizedSet(new HashSet<String>());

    /**
     * At most one recognizer is kept here. startSpeechToText replaces an older one, while
     * cancelSpeechToText, stopSpeechToText (with partial results) and the delayed cleanup after a
     * final result destroy it and set it to null.
     */
    private static SpeechRecognizer s_speechRecognizer; // holds the current speech recognizer object
    private static Intent s_recognizerIntent; // holds the intent for the speech recognizer
    private static RecognitionListener s_recognitionListener; // holds the listener for the speech recognizer
    /**
     * Read by stopSpeechToText: when true, stopping destroys the recognizer at once and reports
     * the buffered text as the final result itself.
     */
    private static boolean s_isPartialSpeechResults; // true if partial results are enabled
    /**
     * Text of the segment currently being recognized, replaced by each new result. When a segment
     * ends, handleResults appends it to s_speechResult below, and the reported text is always
     * s_speechResult followed by this value.
     */
    private static String s_lastSpeechResult = ""; // holds the last received speech result
    private static String s_speechResult = ""; // accumulated text of earlier results
    /**
     * Non-null exactly while monitoring is enabled; enable and disable use it as the on/off flag.
     */
    private static ConnectivityManager.NetworkCallback s_networkCallback;
    /**
     * Non-null while discovery is running or starting. It is cleared on stop, on
     * onDiscoveryStopped and on a failed start, and isNetworkServiceDiscoveryActive reads it.
     */
    private static NsdManager.DiscoveryListener s_nsdListener;
    /**
     * Written by setStatusBarStyle before its QtActivity check, so the value is kept even when the
     * window is not changed; getEdgeInsets returns zero insets when it is 3.
     */
    private static int m_statusBarStyle; // Stores the style for the status bar.

    // encrypted shared preferences backing the keychain values
    private static SharedPreferences m_prefEnc = null;

    /**
     * Value object returned by getContacts. The array fields start as empty arrays; a query that
     * runs replaces them with arrays sized to its row count, so a skipped query never leaves a
     * null array.
     */
    public static class Contact {
        public String name = ""; // full name
        public String phoneNumber = ""; // first phone number (only filled when details are not requested)
        public String company = "";
        public String[] phoneNumbers = new String[0]; // all phone numbers (only filled when details are requested)
        public String[] emailAddresses = new String[0];
        public String[] phoneNumberTypes = new String[0]; // type labels of the phone numbers
        public Address[] addresses = new Address[0];
        public byte[] imageData = null; // not used yet
    };

    /**
     * One structured postal row of a contact. Each field is the raw column value read with
     * getString, which is null when the contact has no value for that column.
     */
    public static class Address {
        public String city;
        public String street;
        public String country;
        public String region; // like county, state, province
        public String zip;
    };

    /**
     * Value object built by fetchGalleryPhotos. photoThumbnail is only assigned when a thumbnail
     * row with the same image id exists; otherwise it keeps its default null.
     */
    public static class Photo {
        public String id; // an unique id for each photo
        public String photo; // an absolute path to the actual photo
        public String photoThumbnail; // an absolute path to the thumbnail of the photo (may be empty if not available)
        public String photoUri; // an uri to the actual photo
    };

    /**
     * Runs on the UI thread because view flags must be changed there. Passing true turns
     * keep-screen-on off so the display may sleep, and false keeps it on. Without a window or
     * decor view the call does nothing.
     */
    public static void setDisplaySleepEnabled(final boolean enabled)
    {
      final Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(activity.getWindow() == null // window might be missing
                        || activity.getWindow().getDecorView() == null
                        ) {
                    return;
                }

                activity.getWindow()
                        .getDecorView()
                        .setKeepScreenOn (!enabled);
            }
        });
    }

    /**
     * Applies the mode to the window and also writes the same value into QtActivityDelegate's
     * private m_softInputMode through reflection, so the delegate's stored mode matches the
     * window. Example: code 1 gives SOFT_INPUT_STATE_UNCHANGED | SOFT_INPUT_ADJUST_RESIZE.
     */
    public static void setSoftInputMode(final int softInputMode)
    {
      final Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Window window = activity.getWindow();
                if(window == null)
                    return;

                // The result keeps the keyboard state unchanged and adds the adjust mode.
                // UNSPECIFIED and unknown values add no adjust mode, which leaves the adjustment
                // unspecified.
                int newInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
                switch(softInputMode) {
                    case SOFT_INPUT_MODE_ADJUST_RESIZE:
                        newInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                        break;
                    case SOFT_INPUT_MODE_ADJUST_PAN:
                        newInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                        break;
                    case SOFT_INPUT_MODE_ADJUST_NOTHING:
                        newInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                        break;
                    case SOFT_INPUT_MODE_UNSPECIFIED:
                        // do nothing
                        break;
                }
                window.setSoftInputMode (newInputMode);

                // If the field cannot be found or set, only a warning is logged; the window
                // already has the new mode from the line above.
                try {
                    // also store the mode in the QtActivityDelegate
                    Field field = QtActivityDelegate.class.getDeclaredField("m_softInputMode");
                    field.setAccessible(true);
                    field.set(QtApplication.m_delegateObject, newInputMode);
                } catch(Exception e) {
                    Log.w("NativeUtils", "Could not change soft input mode in delegate object.", e);
                }
            }
        });
    }

    /**
     * Does nothing unless the current activity is a QtActivity, and below Lollipop the runnable
     * changes nothing. The status bar becomes black with the given opacity as alpha.
     */
    public static void setStatusBarOpacity(final float opacity)
    {
      if(!(QtNative.activity() instanceof QtActivity))
         return;
      QtNative.activity().runOnUiThread(new Runnable() {
         public void run() {
            Window window = QtNative.activity().getWindow();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               // Opacity is scaled to 0..255 and clamped, e.g. 0.5 gives (int)127.5 = 127, 1.5
               // gives 382 which becomes 255, and -0.2 gives 0.
               int alpha = (int) (opacity * 255f);

               if (alpha < 0)
                  alpha = 0;
               else if (alpha > 255)
                  alpha = 255;

               int color = Color.argb(alpha, 0, 0, 0);
               // The window must draw the system bar backgrounds itself, or setStatusBarColor has
               // no visible effect.
               window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
               window.setStatusBarColor(color);
            }
         }
      });
    }

    private static native void messageBoxCallback(final long reference, boolean ok);
    /**
     * Shows a dialog on the UI thread and reports the choice through messageBoxCallback with the
     * caller's reference. OK reports true, while the Cancel button and cancelling with back or a
     * tap outside report false. buttonCount 2 adds the Cancel button and any other count shows OK
     * alone. The button texts are fixed; title and message must be non-null because length() is
     * called on them, and empty ones are left out.
     */
    public static void displayMessageBox(final long reference, final String title, final String message, final int buttonCount) {
      final Activity activity = Utils.getQtActivity();
      activity.runOnUiThread(new Runnable() {
         public void run() {
            AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();
            if (title.length() > 0) {
               builder.setTitle(title);
            }

            if (message.length() > 0) {
               builder.setMessage(message);
            }

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  messageBoxCallback(reference, true);
               }
            });
            if (buttonCount == 2) {
               builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id) {
                        messageBoxCallback(reference, false);
                     }
                  });
            }

            // report a canceled dialog (e.g. back button) as a negative result
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  messageBoxCallback(reference, false);
               }
            });

            Dialog alert = builder.create();

            alert.show();
         }
      });
    }

    private static native void alertDialogCallback(final long reference, boolean ok);
    /**
     * Same pattern as displayMessageBox with caller-chosen button texts. An empty okButtonTitle
     * falls back to "OK", and an empty cancelButtonTitle shows no negative button, leaving back or
     * tap-outside as the only way to report false. All strings must be non-null because length()
     * is called on each.
     */
    public static void displayAlertDialog(final long reference, final String title, final String description,
                                          final String okButtonTitle, final String cancelButtonTitle) {
      final Activity activity = Utils.getQtActivity();
      activity.runOnUiThread(new Runnable() {
         public void run() {
            AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();
            if (title.length() > 0) {
               builder.setTitle(title);
            }

            if (description.length() > 0) {
               builder.setMessage(description);
            }

            builder.setPositiveButton(okButtonTitle.length() > 0 ? okButtonTitle : "OK", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  alertDialogCallback(reference, true);
               }
            });

            if (cancelButtonTitle.length() > 0) {
               builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                     alertDialogCallback(reference, false);
                  }
               });
            }

            // report a canceled dialog (e.g. back button) as a negative result
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  alertDialogCallback(reference, false);
               }
            });

            Dialog alert = builder.create();

            alert.show();
         }
      });
    }

    private static native void textInputCallback(final long reference, final boolean ok, final String text);
    /**
     * Shows a dialog with an EditText, prefilled with text and hinted with placeholderText when
     * they are non-empty. OK reports true with the field's current text. The Cancel button, always
     * shown with "Cancel" as the default label, and cancelling by back both report false with a
     * null text. The string arguments must be non-null.
     */
    public static void displayTextInput(final long reference, final String title, final String description,
                                          final String placeholderText, final String text, final String okButtonTitle, final String cancelButtonTitle) {
      Activity activity = Utils.getQtActivity();
      activity.runOnUiThread(new Runnable() {
         public void run() {
            AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();
            if (title.length() > 0) {
               builder.setTitle(title);
            }

            if (description.length() > 0) {
               builder.setMessage(description);
            }

            final EditText input = new EditText(Utils.getThemedContext());
            if (placeholderText.length() > 0) {
               input.setHint(placeholderText);
            }
            if (text.length() > 0) {
               input.setText(text);
            }
            builder.setView(input);

            String okText = "OK";
            if (okButtonTitle.length() > 0) {
               okText = okButtonTitle;
            }

            String cancelText = "Cancel";
            if (cancelButtonTitle.length() > 0) {
               cancelText = cancelButtonTitle;
            }

            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  String inputText = input.getText().toString();
                  textInputCallback(reference, true, inputText);
               }
            });

            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  textInputCallback(reference, false, null);
               }
            });

            // report cancellation as well
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
               public void onCancel(DialogInterface dialog) {
                  textInputCallback(reference, false, null);
               }
            });

            Dialog alert = builder.create();
            alert.show();
         }
      });
    }

    private static native void alertSheetCallback(final long reference, final int index);
    /**
     * Shows the texts as a list and reports the tapped item's zero-based index. A cancel reports
     * -1, and with cancelable false back and tap-outside do not dismiss the dialog. An empty array
     * sets no list at all.
     */
    public static void displayAlertSheet(final long reference, final String title, final String[] buttonTexts, boolean cancelable) {
      Activity activity = Utils.getQtActivity();
      activity.runOnUiThread(new Runnable() {
         public void run() {
            AlertDialogBuilderAdapter builder = Utils.getAlertDialogBuilder();
            if (title.length() > 0) {
               builder.setTitle(title);
            }

            List<String> buttonsList = new ArrayList<>(Arrays.asList(buttonTexts));

            builder.setCancelable(cancelable);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                  alertSheetCallback(reference, -1);
                }
            });

            // The items keep the order of buttonTexts, so the index passed to the click listener
            // maps directly onto the caller's array.
            CharSequence[] items = buttonsList.toArray(new String[buttonsList.size()]);
            if (items.length > 0) {
               builder.setItems(items, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int index) {
                     alertSheetCallback(reference, index);
                  }
               });
            }

            Dialog alert = builder.create();
            alert.show();
         }
      });
    }

    // passed dates are in local time and do not consider any timezone offsets
    private static native void datePickerCallback(final long reference, final boolean success,
                                                 final int year, final int month, final int dayOfMonth);
    /**
     * Opens a date picker on the UI thread starting at initialDate, or at today when it is null.
     * Months are zero-based in both directions as Calendar uses them, so March arrives and is
     * reported as 2. A chosen date reports success with year, month and day, and a cancel reports
     * false with 0, 0, 0.
     */
    public static void displayDatePicker(final long reference, final Date initialDate, final Date mindate, final Date maxdate) {
      Activity activity = Utils.getQtActivity();
      activity.runOnUiThread(new Runnable() {
         public void run() {
            final Calendar calendar = Calendar.getInstance();
            if (initialDate != null)
               calendar.setTime(initialDate);
            else
               calendar.setTime(new Date());

            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH);
            final int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(Utils.getThemedContext(),
                    new DatePickerDialog.OnDateSetListener() {
                       @Override
                       public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                          datePickerCallback(reference, true, year, monthOfYear, dayOfMonth);
                       }
                    },
                    year,month, day
            );

            // Bounds are applied as epoch milliseconds, and a null bound leaves that side open.
            if (mindate != null)
               dialog.getDatePicker().setMinDate(mindate.getTime());
            if (maxdate != null)
               dialog.getDatePicker().setMaxDate(maxdate.getTime());

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   datePickerCallback(reference, false, 0, 0, 0);
                }
            });
            dialog.show();
         }
      });
    }

    public static void vibrate() {
       // Vibrates for a fixed 300 ms; the app needs the VIBRATE permission declared, and this
       // method does not check it.
       Vibrator v = (Vibrator) Utils.getQtActivity().getSystemService(Context.VIBRATOR_SERVICE);
       v.vibrate(300); // vibrate for 300 ms
    }

    private static native void edgeInsetsChanged(final long reference);
    /**
     * Applies a status bar style on the UI thread when the activity is a QtActivity. Style 0 hides
     * the status bar and makes the bars translucent. Styles 1 and 2 get identical flags here: the
     * bar stays visible while content is laid out behind it. Any other value, such as 3, clears
     * these flags and restores the normal bars. The style is stored first so getEdgeInsets can use
     * it.
     */
    public static void setStatusBarStyle(final long reference, final int style)
    {
      m_statusBarStyle = style;
      if(!(QtNative.activity() instanceof QtActivity))
         return;
      QtNative.activity().runOnUiThread(new Runnable() {
         public void run() {
            final Window window = QtNative.activity().getWindow();

            // winParams receives the cutout mode below and is written back by setAttributes at the
            // end; the cutout mode only takes effect through that write.
            WindowManager.LayoutParams winParams = window.getAttributes();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
               // let the content extend into the display cutout
               winParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            if (style == 0) {
               window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
               window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                  window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
               }
            }
            else if (style >= 1 && style <= 2) { // light or dark theme
               window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
               window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
               window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                  window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
               }
            }
             else {
               window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
               window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
               window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                  window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
               }
            }
            window.setAttributes(winParams);

            // notify about changed edge insets after half a second
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    edgeInsetsChanged(reference);
                }
            }, 500);
         }
      });
    }

    /**
     * Translates the caller's code and applies it to the Qt activity; the system then rotates the
     * activity to match.
     */
    public static void setPreferredScreenOrientation(int orientation) {
        Utils.getQtActivity().setRequestedOrientation(toNativeOrientation(orientation));
    }

    /**
     * Maps caller codes to ActivityInfo constants. Portrait and landscape use the sensor variants,
     * so either direction of that orientation is allowed. Example: 2 gives
     * SCREEN_ORIENTATION_SENSOR_PORTRAIT, while 0 or an unlisted value such as 7 gives the
     * VPlayActivity's default orientation, or UNSPECIFIED for any other activity.
     */
    private static int toNativeOrientation(int orientation)
    {
      switch (orientation) {
         case SCREEN_ORIENTATION_UNSPECIFIED:
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
         case SCREEN_ORIENTATION_SENSOR:
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
         case SCREEN_ORIENTATION_PORTRAIT:
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
         case SCREEN_ORIENTATION_LANDSCAPE:
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
         case SCREEN_ORIENTATION_DEFAULT:
         default: {
             Activity activity = Utils.getQtActivity();
             if (activity instanceof VPlayActivity) {
                 return ((VPlayActivity) activity).getDefaultOrientation();
             } else {
                 return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
             }
         }
      }
    }

    /**
     * Looks up the platform dimension resource "status_bar_height" by name and returns it in
     * pixels. The result is 0 when the identifier is not found or below Honeycomb.
     */
    public static int getStatusBarHeight()
    {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int resourceId = QtNative.activity()
                    .getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = QtNative.activity().getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Returns left, top and right from the system window insets and bottom from the stable inset,
     * which leaves out transient overlays such as the on-screen keyboard. Style 3, API levels
     * below M, and a view without insets yet (getRootWindowInsets returns null) all yield a Rect
     * of zeros.
     */
    public static Rect getEdgeInsets() {
        // The insets are read from the root view of the decor view.
        if (m_statusBarStyle == 3) {
            return new Rect(0 ,0 ,0 ,0 );
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets rootWindowInset = Utils.getQtActivity().getWindow().getDecorView().getRootView().getRootWindowInsets();

            if (rootWindowInset != null)
                return new Rect(
                        rootWindowInset.getSystemWindowInsetLeft(),
                        rootWindowInset.getSystemWindowInsetTop(),
                        rootWindowInset.getSystemWindowInsetRight(),
                        rootWindowInset.getStableInsetBottom());
        }

        return new Rect();
    }

    /**
     * Sends message and link as one text joined by a space, e.g. "Hi" and "x" become "Hi x". The
     * ACTION_SEND intent is started directly, without a chooser, and the call does nothing when
     * there is no activity.
     */
    public static void share(String message, String link) {
        if(QtNative.activity() == null)
            return;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
        sendIntent.setType("text/plain");
        QtNative.activity().startActivity(sendIntent);
    }

    /**
     * Turns the local path into a shareable uri through getUriForFile, which gives a FileProvider
     * content uri, a file uri for old target SDKs, or null, and attaches it as EXTRA_STREAM with
     * the given MIME type and subject.
     */
    public static void shareFile(String subject, String urlString, String mimeType) {
        if(QtNative.activity() == null)
            return;

        Uri fileUri = getUriForFile(new File(urlString));

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        sendIntent.setType(mimeType);
        QtNative.activity().startActivity(sendIntent);
    }

    public static String deviceModel() {
         return android.os.Build.MODEL;
    }

    public static String deviceManufacturer() {
         return android.os.Build.MANUFACTURER;
    }

    // helper method: get target sdk version of our app (obtain from AndroidManifest)
    private static int getTargetSdkVersion() {
        String packageName = Utils.getQtActivity().getPackageName();
        PackageManager pm = Utils.getQtActivity().getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            return ai.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("NativeUtils", "Could not get application info for package: " + packageName);
            return 0;
        }
    }

    private static native void photosPermissionGranted(long reference);
    /**
     * Returns every image in external MediaStore ordered by date taken, ascending.
     * READ_MEDIA_IMAGES is used only when both the target SDK and the device are at TIRAMISU or
     * later, and READ_EXTERNAL_STORAGE otherwise. A permission missing from the manifest returns
     * empty. An ungranted one also returns empty, and once the user answers,
     * photosPermissionGranted tells the native side to call again.
     */
    public static Photo[] fetchGalleryPhotos(final long reference) {
        final String permission;
        if (getTargetSdkVersion() >= Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        if(!Utils.hasPermissionInManifest(permission)) {
            Log.w("NativeUtils", "nativeUtils.galleryPhotos requires " +
                "<uses-permission android:name=\"" + permission + "\"/> in AndroidManifest.xml.");
            return new Photo[]{};
        }

        // The listener checks the permission itself instead of reading grantResults, because
        // requestPermissions may batch other permissions into the same request. It removes itself
        // only after a REQUEST_PERMISSION result, so unrelated callbacks leave it registered.
        if(!NativeUtils.checkAndRequestPermission(new String[]{permission}, new IPluginActivityAdapter() {
            public void onPluginRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                if (requestCode == REQUEST_PERMISSION) {
                    if (ContextCompat.checkSelfPermission(Utils.getQtActivity(), permission) == PackageManager.PERMISSION_GRANTED) {
                        photosPermissionGranted(reference);
                    } else {
                        Log.w("NativeUtils", "nativeUtils.galleryPhotos: User denied read permission, cannot access photos.");
                    }

                    removeSelf();
                }
            }
        })) {
            return new Photo[]{};
        }

        Uri collection = null;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10 uses a special Media.getContentUri method to get the MediaStore uri
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        final ContentResolver cr = Utils.getQtActivity().getContentResolver();
        final String[] projection = new String[] { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN };

        // DATA holds the absolute file path, and DATE_TAKEN sets the ascending order of the
        // result.
        Cursor photosCursor = cr.query(collection, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " ASC");
        if(photosCursor == null)
            return new Photo[]{};

        // Keyed by the id string, so the thumbnail pass below can look photos up, and a
        // LinkedHashMap keeps the date order for the returned array.
        LinkedHashMap<String, Photo> photos = new LinkedHashMap<>();
        // actual photos
        if (photosCursor.moveToFirst()) {
            int photoId = photosCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int photoData = photosCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            do {
                long imageId = photosCursor.getLong(photoId);
                // The per-image content uri is the collection uri with the numeric id appended,
                // e.g. id 42 adds "/42".
                Uri imageUri = ContentUris.withAppendedId(collection, imageId);

                Photo photo = new Photo();
                photo.id = String.valueOf(imageId);
                photo.photo = photosCursor.getString(photoData);
                photo.photoUri = imageUri.toString();

                // Reflection puts the content uri into QtNative's private m_cachedUris map so Qt
                // can open it later. If that fails, only a warning is logged and the photo is
                // still returned.
                try {
                    // register uri in QtNative so that we can open it
                    Field field = QtNative.class.getDeclaredField("m_cachedUris");
                    field.setAccessible(true);
                    Map<String, Uri> cachedUris = (Map<String, Uri>)field.get(null);
                    cachedUris.put(imageUri.toString(), imageUri);
                } catch(Exception e) {
                    // may not be able to open some photos
                    Log.w("NativeUtils", "Could not add content URI to QtNative cache", e);
                }

                photos.put(photo.id, photo);
            } while (photosCursor.moveToNext());
        }
        photosCursor.close();

        // thumbnails
        String[] thumbProjection = { MediaStore.Images.Thumbnails.DATA,
                                        MediaStore.Images.Thumbnails.IMAGE_ID};
        // Thumbnails come from a second query and are matched by IMAGE_ID. Ids that are not in the
        // map are ignored, and when an image has several thumbnail rows the last one read wins.
        Cursor thumbnailsCursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbProjection, null, null, null);

        if (thumbnailsCursor != null && thumbnailsCursor.moveToFirst()) {
            int thumbCol = thumbnailsCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.IMAGE_ID);
            int thumbData = thumbnailsCursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
            do {
                String thumbImageId = thumbnailsCursor.getString(thumbCol);

                // add thumbnail in existing photos map
                if(photos.containsKey(thumbImageId)) {
                    Photo photo = photos.get(thumbImageId);
                    photo.photoThumbnail = thumbnailsCursor.getString(thumbData);
                }
           } while (thumbnailsCursor.moveToNext());
        }
        if (thumbnailsCursor != null)
            thumbnailsCursor.close();


        return photos.values().toArray(new Photo[photos.size()]);
    }


    private static native void storeContactsFinished(long reference);
    /**
     * Writes the vCard text as UTF-8 to "contacts.vcf" in the cache directory, overwriting any
     * earlier file. It then opens the file with ACTION_VIEW as text/vcard and a read grant, so an
     * app can import it. The method returns true once the activity starts. storeContactsFinished
     * fires when the REQUEST_IMPORT_CONTACT result comes back, whatever its resultCode. Write
     * failures, an IllegalArgumentException from FileProvider (the cache path is not in the
     * provider paths) and other provider errors return false.
     */
    public static boolean storeContacts(final long reference, final String contactsData)
    {
        if(QtNative.activity() == null)
            return false;

        File file;
        try {
            file = new File(Utils.getQtActivity().getCacheDir(), "contacts.vcf");
            BufferedWriter outputStream = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            outputStream.write(contactsData);
            outputStream.close();
        }
        catch(Exception e)
        {
            return false;
        }

        String pkg = Utils.getQtActivity().getApplicationInfo().packageName;
        Uri contactsUri;
        try {
            contactsUri = FileProvider.getUriForFile(Utils.getQtActivity(), pkg + ".fileprovider", file);
        } catch(IllegalArgumentException e) {
            Log.w("NativeUtils", "nativeUtils.storeContacts() requires to add <cache-path name=\"cache\" path=\".\"/> tag in android/res/xml/file_paths.xml since Android 7.0. " +
            "See https://felgo.com/doc/felgo-nativeutils/#storeContacts-method for more details.");
            return false;
        } catch(Exception e) {
            Log.w("NativeUtils", "nativeUtils.storeContacts() requires to add a <provider> tag in AndroidManifest since Android 7.0. " +
                "See https://felgo.com/doc/felgo-nativeutils/#storeContacts-method for more details.");
            return false;
        }

        Intent i = new Intent(Intent.ACTION_VIEW).
                setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).
                setDataAndType(contactsUri, "text/vcard");
        // The result listener is registered before startActivityForResult, so the result cannot
        // arrive while no listener is waiting for it.
        VPlayHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {
            public void onPluginActivityResult(int requestCode, int resultCode, Intent intent) {
                if(requestCode != REQUEST_IMPORT_CONTACT)
                    return;

                storeContactsFinished(reference);
                removeSelf();
            }
        });
        Utils.getQtActivity().startActivityForResult(i, REQUEST_IMPORT_CONTACT);
        return true;
    }

    private static native void contactsPermissionGranted(long reference);
    /**
     * Reads all contacts sorted by display name, after the same manifest and runtime permission
     * steps as fetchGalleryPhotos (contactsPermissionGranted signals the grant). Each contact then
     * needs up to four more queries: phones (only when HAS_PHONE_NUMBER > 0), e-mails,
     * organization and postal addresses. Without considerDetails only the first phone number is
     * kept and no e-mails are read, while company and addresses are still filled.
     */
    public static Contact[] getContacts(final long reference, final boolean considerDetails)
    {
        if(!Utils.hasPermissionInManifest(Manifest.permission.READ_CONTACTS)) {
            Log.w("NativeUtils", "nativeUtils.contacts requires <uses-permission android:name=\"" + Manifest.permission.READ_CONTACTS + "\"/> in AndroidManifest.xml.");
            return new Contact[]{};
        }

       if(!NativeUtils.checkAndRequestPermission(new String[] {Manifest.permission.READ_CONTACTS }, new IPluginActivityAdapter() {
          public void onPluginRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
             if(requestCode == REQUEST_PERMISSION) {
                if(ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                   contactsPermissionGranted(reference);
                } else {
                   Log.w("NativeUtils", "nativeUtils.contacts: User denied contacts permission, cannot read contacts.");
                }
                removeSelf();
             }
          }
       }))
          return new Contact[]{};

        final ContentResolver cr = Utils.getQtActivity().getContentResolver();

        // phone numbers, e-mails, company and addresses are queried separately by contact id
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER};

        Cursor pCur;
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                projection, null, null, ContactsContract.Contacts.DISPLAY_NAME);

        if (cur == null)
            return new Contact[]{};

        // The array is sized from the cursor count and filled in cursor order, so its length
        // equals the number of contact rows.
        Contact[] contacts = new Contact[cur.getCount()];
        int index = 0;

        while (cur.moveToNext()) {
            final Contact contact = new Contact();
            contact.name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            int id = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));

            int hasPhoneNumber = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            // Only the phone lookup needs a phone number; e-mails, company and addresses below are
            // read for every contact.
            if (hasPhoneNumber > 0) {
                pCur = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{String.valueOf(id)},
                        null);

                if (pCur != null) {
                    // With details, both arrays are sized to the phone row count so that each row,
                    // at pIndex, has a slot in each.
                    if (considerDetails) {
                        contact.phoneNumbers = new String[pCur.getCount()];
                        contact.phoneNumberTypes = new String[pCur.getCount()];
                    }
                    int pIndex = 0;
                    while (pCur.moveToNext()) {
                        String phoneNumber = pCur.getString(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        if (! considerDetails) {
                            contact.phoneNumber = phoneNumber;
                            break;
                        }

                        int type = pCur.getInt(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String customLabel = pCur.getString(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                        contact.phoneNumbers[pIndex] = phoneNumber;
                        // getTypeLabel turns the type constant into the platform's localized
                        // label, using customLabel when the type is TYPE_CUSTOM; e.g. TYPE_MOBILE
                        // gives "Mobile" in an English locale.
                        contact.phoneNumberTypes[pIndex] =
                                ContactsContract.CommonDataKinds.Phone.getTypeLabel(Utils.getQtActivity().getResources(), type, customLabel).toString();
                        pIndex++;
                    }

                    pCur.close();
                }
            }

                // get E-Mail addresses
                Cursor eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{String.valueOf(id)}, null);

                if (eCur != null) {
                    if (considerDetails) {
                        contact.emailAddresses = new String[eCur.getCount()];
                    }

                    int eIndex = 0;

                    while (eCur.moveToNext()) {
                        // Without details the loop exits on the first row, leaving emailAddresses
                        // as its empty default.
                        if (!considerDetails) {
                            break;
                        }

                        int type = eCur.getInt(
                                eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        String email = eCur.getString(
                                eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                        contact.emailAddresses[eIndex] = email;
                        eIndex++;
                    }

                    eCur.close();
                }

                // get Company
                Cursor orgCur = cr.query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.MIMETYPE +
                                " = ?",
                        new String[]{
                                String.valueOf(id),
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                        },
                        null
                );
                if (orgCur != null) {
                    if (orgCur.moveToFirst()) {
                        // Organization.DATA is the company name column; only the first
                        // organization row is used.
                        contact.company = orgCur.getString(orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                    }
                    orgCur.close();
                }

                // address
                Cursor addrCur =
                        cr.query( ContactsContract.Data.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? AND " +
                                        ContactsContract.Data.MIMETYPE +
                                        " = ?",
                                new String[]{
                                        String.valueOf(id),
                                        ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
                                },
                                null);

                if (addrCur != null) {
                    // Addresses are read whether or not details are requested, one Address per
                    // postal row.
                    contact.addresses = new Address[addrCur.getCount()];

                    int aIndex = 0;

                    while (addrCur.moveToNext()) {
                        Address addr = new Address();
                        addr.country = addrCur.getString(
                                addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        addr.region = addrCur.getString(
                                addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        addr.city = addrCur.getString(
                                addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        addr.street = addrCur.getString(
                                addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        addr.zip = addrCur.getString(
                                addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));

                        contact.addresses[aIndex] = addr;
                        aIndex++;
                    }

                    addrCur.close();
                }

            contacts[index] = contact;
            index++;
        }
        cur.close();

        return contacts;
    }

    private static native void phoneNumberPermissionGranted(long reference);
    /**
     * Returns the line-1 number when READ_PHONE_STATE is already granted. Otherwise it returns ""
     * and requests the permission; phoneNumberPermissionGranted then tells the native side to ask
     * again. getLine1Number itself can return null or an empty string when the SIM does not store
     * the number.
     */
    public static String getPhoneNumber(final long reference) {
        if(!Utils.hasPermissionInManifest(Manifest.permission.READ_PHONE_STATE)) {
            Log.w("NativeUtils", "nativeUtils.phoneNumber requires <uses-permission android:name=\"" + Manifest.permission.READ_PHONE_STATE + "\"/> in AndroidManifest.xml.");
            return "";
        }

        if(NativeUtils.checkAndRequestPermission(new String[] { Manifest.permission.READ_PHONE_STATE }, new IPluginActivityAdapter() {
            public void onPluginRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                if(requestCode == REQUEST_PERMISSION) {
                    if(ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        phoneNumberPermissionGranted(reference);
                    }
                    removeSelf();
                }
            }
        })) {
            TelephonyManager tMgr = (TelephonyManager)Utils.getQtActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if(tMgr != null)
                return tMgr.getLine1Number();
            else
                Log.w("NativeUtils", "nativeUtils.phoneNumber: TelephonyManager not available, cannot read phone number.");
        } else {
            Log.w("NativeUtils", "nativeUtils.phoneNumber: User denied phone state permission, cannot read phone number.");
        }

        return "";
    }

    /**
     * Returns the SIM provider's ISO country code as two lowercase letters, e.g. "de".
     */
    public static String getPhoneCountryIso() {
        TelephonyManager tMgr = (TelephonyManager)Utils.getQtActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tMgr.getSimCountryIso();
    }

    /**
     * appName is a package name. A null launch intent, because the package is not installed or has
     * no launcher activity, returns false, and so does a missing activity.
     */
    public static boolean openApp(String appName)
    {
        if(QtNative.activity() == null)
            return false;

        Intent launchIntent = QtNative.activity().getPackageManager().getLaunchIntentForPackage(appName);
        if (launchIntent != null)
        {
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            QtNative.activity().startActivity(launchIntent);
        }
        else
            return false;

        return true;
    }

    /**
     * Reads MediaStore's ORIENTATION column for the uri, which holds the rotation in degrees, such
     * as 0 or 90. It returns -1 when the cursor is null or has no rows.
     */
    public static int getImageOrientation(Uri photoUri ) {
        Cursor cursor = Utils.getQtActivity().getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor != null) {
            try {
                int count = cursor.getCount();
                if (count > 0) {
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return -1;
    }

    /**
     * Copies the content behind a content uri to fileLocation and returns that path, or "" for a
     * uri without authority or on an IOException. The argument must be a Uri, since it is cast
     * directly. An orientation of 0 or -1 copies the bytes unchanged. A positive one decodes the
     * image, rotates it by that many degrees and writes it as JPEG at quality 80; e.g. 90 turns a
     * 4000x3000 image into 3000x4000.
     */
    public static String resolvePhotoUri(Object photoUriObject, String fileLocation) {
        Uri photoUri = (Uri)photoUriObject;

        if(photoUri.getAuthority() == null)
            return "";

        InputStream fis = null;
        FileOutputStream fOut = null;
        try {
            fis = Utils.getQtActivity().getContentResolver().openInputStream(photoUri);

            fOut = new FileOutputStream(fileLocation);

            int orientation = getImageOrientation(photoUri);
            if(orientation <= 0) {
                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] bytebuffer = new byte[1024];
                int len = 0;
                while ((len = fis.read(bytebuffer)) != -1) {
                    fOut.write(bytebuffer, 0, len);
                }

                // flush OutputStream to write any buffered data to file
                fOut.flush();
            } else {
                Bitmap bitmap = BitmapFactory.decodeStream(fis);

                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);

                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // The source bitmap is recycled as soon as the rotated copy exists, so both
                // full-size images are not held during compression.
                bitmap.recycle();

                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);// save the rotated Bitmap as JPEG with quality 80

            }
        }
        catch(IOException exception) {
            exception.printStackTrace();
            return "";
        } finally {
            try {
                if (fis != null)
                    fis.close();
                if (fOut != null) {
                    fOut.flush();
                    fOut.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }

        }
        return fileLocation;
    }

    /**
     * Creates an empty file in the app's internal files directory named "JPEG_" plus a
     * yyyyMMdd_HHmmss stamp, random digits from createTempFile and ".jpg". The random part keeps
     * two calls within the same second from colliding.
     */
    private static File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Utils.getQtActivity().getFilesDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    private static native void cameraImageCallback(final long reference, boolean success, String filePath);
    /**
     * Creates the target file and a shareable uri for it, failing at once when no uri can be made,
     * and registers one listener for both the camera result and a permission result. CAMERA is
     * checked only when the manifest declares it, because a declared but ungranted camera
     * permission makes ACTION_IMAGE_CAPTURE fail. The camera writes into the file through
     * EXTRA_OUTPUT.
     */
    public static void startCameraPicture(final long reference)
    {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // create file object were picture gets stored
        try {
            final File imageFile = createImageFile();

            // make imageUri accessible for camera app
            final Uri imageUri = getUriForFile(imageFile);

            if(imageUri == null) {
                cameraImageCallback(reference, false, "");
                return;
            }

            VPlayHelper.getInstance().addPluginActivityListener(new IPluginActivityAdapter() {
                public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode == REQUEST_IMAGE) {
                        if (resultCode == Activity.RESULT_OK)
                            cameraImageCallback(reference, true, Uri.fromFile(imageFile).toString());
                        else
                            cameraImageCallback(reference, false, "");
                    }

                    removeSelf();
                }
                // On a granted permission the call is retried through a Handler post, so it runs
                // after this callback finishes and creates a new file and listener; the file from
                // this attempt stays unused. A denial reports failure.
                public void onPluginRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                    removeSelf();
                    if(requestCode == REQUEST_PERMISSION) {
                        if(ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            // retry after permission granted
                            // after request result is processed
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    NativeUtils.startCameraPicture(reference);
                                }
                            });
                        } else {
                            Log.w("NativeUtils", "CAMERA permission denied - can't use NativeUtils.displayCameraPicker()");
                            cameraImageCallback(reference, false, "");
                        }
                    }
                }
            });

            if (Utils.hasPermissionInManifest(Manifest.permission.CAMERA)) {
                // The listener was registered above, so null is passed here to avoid adding a
                // second one.
                if(!NativeUtils.checkAndRequestPermission(new String[]{ Manifest.permission.CAMERA }, null)) {
                    return; // will call this function again after user interaction
                }
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

            Utils.getQtActivity().startActivityForResult(intent, REQUEST_IMAGE);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns a FileProvider content uri under the authority "<package>.fileprovider". If that
     * fails (no provider, or the path is outside its paths), a plain file uri is used only for
     * target SDKs below N, where exposing file uris is still allowed; otherwise it returns null.
     */
    private static Uri getUriForFile(File file) {
        Uri imageUri = null;
        String pkg = Utils.getQtActivity().getApplicationInfo().packageName;
        try {
            imageUri = FileProvider.getUriForFile(Utils.getQtActivity(), pkg + ".fileprovider", file);
        } catch(Exception e) {
            try {
                ApplicationInfo ai = Utils.getQtActivity().getPackageManager().getApplicationInfo(pkg, 0);
                if(ai.targetSdkVersion < Build.VERSION_CODES.N) {
                    imageUri = Uri.fromFile(file);
                } else {
                    Log.w("NativeUtils", "NativeUtils requires to add a <provider> tag in AndroidManifest since Android 7.0.");
                    return null;
                }
            } catch (PackageManager.NameNotFoundException e1) {
                Log.e("NativeUtils", "getUriForFile() NameNotFoundException", e);
                return null;
            }
        }
        return imageUri;
    }

    // Makes sure the app has the requested permissions.
    // Also directly asks for permissions if it does not have them.
    public static boolean checkAndRequestPermission(String[] permissions, IPluginActivity pluginActivity) {
        boolean haveAllPermissions = true;
        for(String permission : permissions) {
            if (ContextCompat.checkSelfPermission(Utils.getQtActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                haveAllPermissions = false;
            }
        }
        if (!haveAllPermissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(pluginActivity != null)
                    VPlayHelper.getInstance().addPluginActivityListener(pluginActivity);

                requestPermissions(permissions);
            }
            return false;
        }
        return true;
    }

    /**
     * Calls within 100 ms share one system dialog. Example: two calls 30 ms apart each add a
     * permission; the first posted runnable requests both, and the second finds the set empty and
     * does nothing. The synchronized block locks the set itself, which is the lock
     * Collections.synchronizedSet uses for add, so copying and clearing happen together.
     */
    private static void requestPermissions(String[] permissions) {
        // collect the permissions requested within 100 ms and request them together in one call
        m_requestPermissions.addAll(Arrays.asList(permissions));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (m_requestPermissions) { // callers may add from the native thread
                    if(!m_requestPermissions.isEmpty()) {
                        Utils.getQtActivity().requestPermissions(m_requestPermissions.toArray(new String[m_requestPermissions.size()]), REQUEST_PERMISSION);
                        m_requestPermissions.clear();
                    }
                }
            }
         }, 100);

    }

    /**
     * Opens the file's uri with ACTION_VIEW and a read grant and no MIME type. Any exception from
     * startActivity, such as no app handling the uri, is logged and returns false.
     */
    public static boolean openFile(String fileString)
    {
        Uri fileUri = getUriForFile(new File(fileString));

        try {
            Log.d("NativeUtils", "Opening file with URI: " + fileUri);
            Utils.getQtActivity().startActivity(new Intent(Intent.ACTION_VIEW).setData(fileUri).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch(Exception e) {
            Log.w("NativeUtils", "Cannot open file: " + fileString, e);
        }

        return false;
    }

    /**
     * Synchronized so that two threads reaching the first keychain access together create only one
     * preferences instance.
     */
    private synchronized static SharedPreferences getPrefEnc()
    {
        if(m_prefEnc == null)
            m_prefEnc = WasistoEncryptedSharedPreferences.getContextDefaultEncryptedSharedPreferences(Utils.getQtActivity().getApplicationContext());

        return m_prefEnc;
    }

    private static void setKeychainValue(String key, String value)
    {
        // apply() writes asynchronously, but reads through the same instance see the new value at
        // once.
        getPrefEnc().edit().putString(key, value).apply();
    }

    private static String getKeychainValue(String key)
    {
        // A missing key returns "", so an absent key and a stored empty string look the same to
        // the caller.
        return getPrefEnc().getString(key, "");
    }

    private static void clearKeychainValue(String key)
    {
        getPrefEnc().edit().remove(key).apply();
    }

    /**
     * Builds a file name for a content uri: the provider's display name, or "temp_file" when it
     * has none. If the name has no dot, the extension for the uri's MIME type is appended.
     * Example: "report" with type application/pdf gives "report.pdf". A name with any dot, such as
     * "my.notes", is kept unchanged.
     */
    public static String getFileNameForUri(String uriString) {
        final Uri uri = Uri.parse(uriString);
        final Context context = VPlayApplication.getContext();

        String fileName = getFileNameFromCursor(uri, context);
        if (fileName == null || fileName.isEmpty()) {
            fileName = "temp_file";
        }
        if (!fileName.contains(".")) {
            fileName += getFileExtension(uri, context);
        }
        return fileName;
    }

    /**
     * The MIME type comes from the content resolver; an unknown or missing type yields no
     * extension and "" is appended.
     */
    private static String getFileExtension(Uri uri, Context context) {
        final String mimeType = context.getContentResolver().getType(uri);
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null) {
            return "";
        }
        return "." + extension;
    }

    /**
     * Reads DISPLAY_NAME from the first row only; a null cursor, no rows or a missing column leave
     * the name null.
     */
    private static String getFileNameFromCursor(Uri uri, Context context) {
        final Cursor fileCursor = context.getContentResolver()
                .query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
        String fileName = null;
        if (fileCursor != null && fileCursor.moveToFirst()) {
            int cIndex = fileCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (cIndex != -1) {
                fileName = fileCursor.getString(cIndex);
            }
        }
        if (fileCursor != null) {
            fileCursor.close();
        }
        return fileName;
    }

    // Used to check if NFC is enabled on the device.
    private static boolean isNfcAvailable() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(Utils.getQtActivity());
        if (nfcAdapter == null) {
            Log.w("NativeUtils", "Error: This device does not support NFC");
            return false;
        } else if (!nfcAdapter.isEnabled()) {
            Log.w("NativeUtils", "Error: NFC is disabled on this device");
            return false;
        }
        return true;
    }

    /**
     * Renders one zero-based page of a local PDF file to an ARGB bitmap, or returns null when the
     * file cannot be opened or the index is outside the page count. Width and height both > 0 are
     * used exactly, without keeping the page's aspect ratio. Either combination of 0 or negative
     * values other than those handled below falls back to the page size in points, used as pixels.
     */
    public static Bitmap getPdfBitmap(String pdfUri, int pageNumberIndex, int desiredWidth, int desiredHeight) {
        Bitmap pdfBitmap = null;

        // Opening the passed pdf:
        ContentResolver contentResolver = Utils.getQtActivity().getContentResolver();
        Uri pdfFileUri = Uri.fromFile(new File(pdfUri));
        PdfRenderer pdfRenderer = null;
        try {
            ParcelFileDescriptor pdfDescriptor = contentResolver.openFileDescriptor(pdfFileUri, "r");
            pdfRenderer = new PdfRenderer(pdfDescriptor);
        } catch (Exception e) {
            Log.w("NativeUtils", "Error: PDF file not opened: " + pdfFileUri);
            return null;
        }

        if (pageNumberIndex >= 0 && pageNumberIndex < pdfRenderer.getPageCount()) {
            // Fetching the right pdf page:
            PdfRenderer.Page pdfPage = pdfRenderer.openPage(pageNumberIndex);

            // Determining the size of the resulting bitmap:
            float pdfBitmapWidth = pdfPage.getWidth();
            float pdfBitmapHeight = pdfPage.getHeight();

            if (desiredWidth > 0 && desiredHeight > 0) {
                pdfBitmapWidth = desiredWidth;
                pdfBitmapHeight = desiredHeight;
            } else if (desiredWidth > 0 && desiredHeight == 0) {
                // Only a width given: the height is scaled by the same factor, computed in float
                // because pdfBitmapWidth is a float. E.g. a 612x792 page with width 306 gives
                // factor 0.5 and height 396.
                pdfBitmapHeight *= desiredWidth / pdfBitmapWidth;
                pdfBitmapWidth = desiredWidth;
            } else if (desiredWidth == 0 && desiredHeight > 0) {
                // Only a height given: the width is scaled the same way from the height.
                pdfBitmapWidth *= desiredHeight / pdfBitmapHeight;
                pdfBitmapHeight = desiredHeight;
            }

            // Math.round turns the float size into whole pixels, e.g. 395.6 becomes 396.
            pdfBitmap = Bitmap.createBitmap(Math.round(pdfBitmapWidth), Math.round(pdfBitmapHeight), Bitmap.Config.ARGB_8888);

            // Rendering the pdf page and storing the bitmap into pdfBitmap:
            pdfPage.render(pdfBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Closing both the PDF pdfPage and the renderer
            pdfPage.close();
            pdfRenderer.close();
        } else {
            Log.w("NativeUtils", "Error: PDF page number out of bounds");
            pdfRenderer.close();
        }

        return pdfBitmap;
    }

    private static native void nfcNdefPayloadDetectedCallback(long reference, String payload, String tagId);
    private static native void nfcNdefErrorCallback(long reference, String errorString);
    private static native void nfcNdefActiveCallback(long reference, boolean state);
    /**
     * Turns on reader mode on the UI thread for NFC-A, B, F and V tags without platform sounds,
     * checking tag presence every 250 ms. It reports active right after enabling, and missing or
     * disabled NFC is reported through nfcNdefErrorCallback instead. Reader mode stays on until
     * stopNfcNdefSession disables it.
     */
    private static void startNfcNdefSession(long reference, final String sessionName) {
        final Activity activity = Utils.getQtActivity();

        net.brineza.plugins.Utils.log("NativeUtils", "Request new NFC session");
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
                if (nfcAdapter == null) { // Check if NFC exist on the hardware and throw an error if not
                    Log.w("NativeUtils", "Error: This device does not support NFC");
                    nfcNdefErrorCallback(reference, "NFC not supported on this device");
                    return;
                } else if (!nfcAdapter.isEnabled()) {  // Check if NFC is enabled and throw an error if not
                    Log.w("NativeUtils", "Error: NFC is disabled on this device");
                    nfcNdefErrorCallback(reference, "NFC disabled on this device");
                    return;
                }

                // reads the first NDEF record of a discovered tag
                NfcAdapter.ReaderCallback readerCallback = new NfcAdapter.ReaderCallback() {
                    @Override
                    public void onTagDiscovered(Tag tag) {
                        net.brineza.plugins.Utils.log("NativeUtils", "Detected new NFC tag");
                        String[] techList = tag.getTechList();
                        // A tag without the Ndef technology is only logged; no callback reaches
                        // the native side for it.
                        if (!(Arrays.asList(techList)).contains(Ndef.class.getName())) {
                            // NDEF Message not supported
                            Log.w("NativeUtils", "Error: Can't find NDEF message in payload");
                            return;
                        }

                        // Transform the payload found to processable data:
                        Ndef ndef = Ndef.get(tag);
                        // The tag's id bytes are converted with Utils.bytesToHexString before
                        // being reported.
                        String tagId = Utils.bytesToHexString(tag.getId());

                        String payload = "";
                        // The cached message is the one read when the tag was discovered, so no
                        // connection to the tag is needed. Any missing or empty part leaves the
                        // payload as "" while the tag id is still reported.
                        if(ndef == null || ndef.getCachedNdefMessage() == null || ndef.getCachedNdefMessage().getRecords() == null || ndef.getCachedNdefMessage().getRecords().length <= 0) {
                            // empty payload
                            Log.w("NativeUtils", "Warning: Empty NDEF payload");
                        } else {
                            // Only the first record is used, and its raw bytes are decoded with
                            // the default charset. For an NFC Forum text record this keeps the
                            // leading status byte and language code in the string.
                            payload = new String(ndef.getCachedNdefMessage().getRecords()[0].getPayload());
                        }
                        nfcNdefPayloadDetectedCallback(reference, payload, tagId);
                    }
                };

                // This is where reader mode is launched and readerCallback is programmed
                net.brineza.plugins.Utils.log("NativeUtils", "Begin new NFC session");
                Bundle options = new Bundle();
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
                nfcAdapter.enableReaderMode(activity, readerCallback, flags, options);
                nfcNdefActiveCallback(reference, true);
            }
        });
    }

    /**
     * Leaves reader mode on the UI thread and reports inactive. With no adapter, or NFC turned
     * off, it reports an error instead of stopping.
     */
    private static void stopNfcNdefSession(long reference) {
        final Activity activity = Utils.getQtActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
                if (nfcAdapter == null) { // Check if NFC exist on the hardware and throw an error if not
                    Log.w("NativeUtils", "Error: This device does not support NFC");
                    nfcNdefErrorCallback(reference, "NFC not supported on this device");
                    return;
                } else if (!nfcAdapter.isEnabled()) {  // Check if NFC is enabled and throw an error if not
                    Log.w("NativeUtils", "Error: NFC is disabled on this device");
                    nfcNdefErrorCallback(reference, "NFC disabled on this device");
                    return;
                }

                // stop nfc ndef session by leaving the readerMode of the device
                net.brineza.plugins.Utils.log("NativeUtils", "Cancel open NFC session");
                nfcAdapter.disableReaderMode(activity);
                nfcNdefActiveCallback(reference, false);
            }
        });
    }

    /**
     * Registers one callback for internet-capable Wi-Fi or cellular networks. A second call only
     * logs and keeps the first callback and its reference. Every available, lost or capability
     * event recomputes the overall type with getConnectionType, not just for the network in the
     * event, and pushes it to the native side.
     */
    public static void enableNetworkStateMonitoring(final long reference) {
        if (s_networkCallback != null) {
            Log.w("NativeUtils", "Network state already monitored.");
            return;
        }

        net.brineza.plugins.Utils.log("NativeUtils", "Enable network state monitoring.");
        s_networkCallback = new ConnectivityManager.NetworkCallback() {
            public void onAvailable(Network network) {
                net.brineza.plugins.Utils.log("NativeUtils", "Network available: " + network);
                updateConnectionType(reference);
                super.onAvailable(network);
            }
            public void onLost(Network network) {
                net.brineza.plugins.Utils.log("NativeUtils", "Network lost: " + network);
                updateConnectionType(reference);
                super.onLost(network);
            }
            public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
                net.brineza.plugins.Utils.log("NativeUtils", "Network capabilities changed: " + network + " - " + nc);
                updateConnectionType(reference);
                super.onCapabilitiesChanged(network, nc);
            }
        };

        NetworkRequest nr = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        ConnectivityManager cm = (ConnectivityManager)Utils.getQtActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerNetworkCallback(nr, s_networkCallback);

        // Pushes the current type at once, so the native side does not wait for the first network
        // event.
        updateConnectionType(reference);
    }

    /**
     * Unregisters the callback and nulls the field so a later enable can register again.
     */
    public static void disableNetworkStateMonitoring() {
        if (s_networkCallback == null) {
            Log.w("NativeUtils", "Network state not currently monitored.");
            return;
        }

        ConnectivityManager cm = (ConnectivityManager)Utils.getQtActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(s_networkCallback);
        s_networkCallback = null;
    }

    private static native void networkServiceDiscovered(long reference, Object service);
    private static native void networkServiceRemoved(long reference, Object service);
    private static native void networkServiceDiscoveryFailed(long reference, Object errorCode);
    private static native void networkServiceDiscoveryActiveChanged(long reference, boolean state);
    /**
     * Starts DNS-SD discovery for serviceType; only one session may run. Each found service is
     * resolved and reported as a map with name and type. On success it also holds hostName, port,
     * the host's addresses, the TXT attributes decoded as UTF-8 and resolved true; on failure it
     * holds only resolved false. Lost services are reported with name, type and port.
     */
    public static void startNetworkServiceDiscovery(final long reference, final String serviceType) {
        if (s_nsdListener != null) {
            Log.w("NativeUtils", "Network service discovery already active. Use stopServiceDiscovery() before starting another search.");
            return;
        }

        final NsdManager nsdManager = (NsdManager)Utils.getQtActivity().getApplicationContext().getSystemService(Context.NSD_SERVICE);
        if(nsdManager == null) {
            Log.w("NativeUtils", "Network service discovery not available.");
            return;
        }

        s_nsdListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                net.brineza.plugins.Utils.log("NativeUtils", "Start service discovery failed: " + serviceType + ", " + errorCode);
                // The error code is wrapped in a one-entry map under "errorCode", and clearing the
                // listener allows a new start.
                networkServiceDiscoveryFailed(reference, Collections.singletonMap("errorCode", errorCode));
                s_nsdListener = null;
            }
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.w("NativeUtils", "Stop service discovery failed: " + serviceType + ", " + errorCode);
            }
            @Override
            public void onDiscoveryStarted(String serviceType) {
                net.brineza.plugins.Utils.log("NativeUtils", "Service discovery started.");
                networkServiceDiscoveryActiveChanged(reference, true);
            }
            @Override
            public void onDiscoveryStopped(String serviceType) {
                net.brineza.plugins.Utils.log("NativeUtils", "Service discovery stopped.");
                // Cleared before the callback, so isNetworkServiceDiscoveryActive already reads
                // false when the native side reacts.
                s_nsdListener = null;
                networkServiceDiscoveryActiveChanged(reference, false);
            }
            @Override
            public void onServiceFound(final NsdServiceInfo service) {
                final Map<String, Object> serviceData = new HashMap<>();
                serviceData.put("name", service.getServiceName());
                serviceData.put("type", service.getServiceType());
                nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                        net.brineza.plugins.Utils.log("NativeUtils", "Network service resolve failed: " + serviceInfo + "/" + errorCode);
                        serviceData.put("resolved", false);
                        networkServiceDiscovered(reference, serviceData);
                    }
                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        net.brineza.plugins.Utils.log("NativeUtils", "Network service resolved: " + serviceInfo);
                        String hostName = serviceInfo.getHost().getHostName();
                        serviceData.put("hostName", hostName);
                        serviceData.put("port", serviceInfo.getPort());

                        // collect all addresses of the resolved host name
                        List<String> addresses = new LinkedList<>();
                        try {
                            // getAllByName looks up every address of the resolved host name; when
                            // that fails, the list stays empty and is still reported.
                            for (InetAddress address : InetAddress.getAllByName(hostName)) {
                                addresses.add(address.getHostAddress());
                            }
                        } catch(UnknownHostException e) {
                            net.brineza.plugins.Utils.log("NativeUtils", "Could not get addresses for host: " + hostName);
                        }
                        serviceData.put("addresses", addresses);

                        Map<String, Object> attributes = new HashMap<>();
                        for(Map.Entry<String,byte[]> entry : serviceInfo.getAttributes().entrySet())
                            attributes.put(entry.getKey(), new String(entry.getValue(), StandardCharsets.UTF_8));
                        serviceData.put("attributes", attributes);
                        serviceData.put("resolved", true);

                        networkServiceDiscovered(reference, serviceData);
                    }
                });
            }
            @Override
            public void onServiceLost(NsdServiceInfo service) {
                net.brineza.plugins.Utils.log("NativeUtils", "Network service lost: " + service);
                Map<String, Object> serviceData = new HashMap<>();
                serviceData.put("name", service.getServiceName());
                serviceData.put("type", service.getServiceType());
                serviceData.put("port", service.getPort());
                networkServiceRemoved(reference, serviceData);
            }
        };
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, s_nsdListener);
    }

    public static void stopNetworkServiceDiscovery() {
        if (!isNetworkServiceDiscoveryActive()) {
            Log.w("NativeUtils", "Network service discovery not active. Use startServiceDiscovery() to start searching.");
            return;
        }

        final NsdManager nsdManager = (NsdManager)Utils.getQtActivity().getApplicationContext().getSystemService(Context.NSD_SERVICE);
        if(nsdManager == null) {
            Log.w("NativeUtils", "Network service discovery not available.");
            return;
        }

        // NsdManager identifies the session by the same listener object passed to
        // discoverServices, so the field is used before it is cleared. onDiscoveryStopped later
        // reports the inactive state.
        nsdManager.stopServiceDiscovery(s_nsdListener);
        s_nsdListener = null;
    }

    public static boolean isNetworkServiceDiscoveryActive() {
        return s_nsdListener != null;
    }

    private static native void connectionTypeChanged(final long reference, String connectionType);
    /**
     * Computes the current type and pushes it to the native side with the monitoring reference.
     */
    private static void updateConnectionType(final long reference) {
        String connectionType = getConnectionType();
        net.brineza.plugins.Utils.log("NativeUtils", "Network type changed to: " + connectionType);
        connectionTypeChanged(reference, connectionType);
    }

    /**
     * Returns "none" when there is no connected active network, "wifi" for Wi-Fi, a generation
     * string for mobile, and "unknown" for any other type such as Ethernet.
     */
    public static String getConnectionType() {
        ConnectivityManager cm = (ConnectivityManager)Utils.getQtActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());
        if (isConnected) {
            switch(activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return getCellularConnectionType(activeNetwork.getSubtype());
                default:
                    return "unknown";
            }
        } else {
            return "none";
        }
    }

    /**
     * Groups cellular subtypes by generation: LTE gives "4g" and NR gives "5g". Any unlisted
     * subtype, e.g. NETWORK_TYPE_UNKNOWN, is logged and returned as "cellular".
     */
    private static String getCellularConnectionType(int networkType) {
        switch(networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_GSM:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR: // API level 29: datatype is 20
                return "5g";
            default:
                net.brineza.plugins.Utils.log("NativeUtils", "Unknown cell network type: " + networkType);
                return "cellular";
        }
    }

    /**
     * Requires API 21 or later and a recognition service on the device; each failed check logs its
     * reason.
     */
    public static boolean isSpeechToTextRecognitionAvailable() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // requires at least android 5.0
            Log.w("NativeUtils", "SpeechToText: SDK version too low (is " + android.os.Build.VERSION.SDK_INT + ", requires 21), not supported");
            return false;
        }

        if (!SpeechRecognizer.isRecognitionAvailable(Utils.getQtActivity().getApplicationContext())) {
            // no speech recognition available on the device
            Log.w("NativeUtils", "SpeechToText: Speech recognition not available on this device");
            return false;
        }

        return true;
    }

    /**
     * Requires API 31 (S) or later and an on-device recognizer. The inner version check repeats
     * the outer one before calling the S-only API.
     */
    public static boolean isOnDeviceSpeechToTextRecognitionAvailable() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // requires at least android 12
            Log.w("NativeUtils", "SpeechToText: SDK version too low (is " + android.os.Build.VERSION.SDK_INT + ", requires 31) for on-device recognition, not supported");
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!SpeechRecognizer.isOnDeviceRecognitionAvailable(Utils.getQtActivity().getApplicationContext())) {
                // no on-device speech recognition available on the device
                Log.w("NativeUtils", "SpeechToText: On-Device speech recognition not available on this device");
                return false;
            }
        }

        return true;
    }

    /**
     * The first null check runs on the caller's thread. The UI-thread runnable checks again,
     * because the session may have ended between the post and the run. cancel() drops the session
     * without delivering results, and destroy() releases the recognizer.
     */
    public static void cancelSpeechToText(final long reference) {
        if (s_speechRecognizer == null) {
            return; // no error, just do nothing
        }

        // call that code on the main thread
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (s_speechRecognizer == null) {
                    return; // ended, or cancelled by an earlier call, before this ran
                }
                s_speechRecognizer.cancel();
                s_speechRecognizer.destroy();
                s_speechRecognizer = null;
                speechToTextRecognitionActiveChanged(reference, false);
            }
        });
    }

    /**
     * stopListening asks the recognizer to finish, which normally leads to a final onResults. With
     * partial results the recognizer is destroyed at once instead, so that result never comes, and
     * the buffered text is reported as final here. E.g. "Hello world" plus " how are you" is
     * reported as "Hello world how are you". Active false is reported in both modes.
     */
    public static void stopSpeechToText(final long reference) {
        // call that code on the main thread
        Utils.getQtActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (s_speechRecognizer != null) {
                    s_speechRecognizer.stopListening();

                    // destroy the recognizer if partial results are enabled
                    if (s_isPartialSpeechResults) {
                        s_speechRecognizer.destroy();
                        s_speechRecognizer = null;
                        if (s_recognitionListener != null) {
                            speechToTextResult(reference, s_speechResult + s_lastSpeechResult, true);
                            s_recognitionListener = null;
                        }
                        s_recognizerIntent = null;
                    }

                    // report that recognition is no longer active
                    speechToTextRecognitionActiveChanged(reference, false);
                }
            }
        });
    }

    // reference: the JNI reference attached to the callback function
    // localeId: language tag eg. "de-DE"
    // onDevice: specifies if the on device speech recognition (Android 12/API 31 and up) or default speech recognition should be used
    // partialResults: intermediate results are reported while the user is still talking
    private static native void speechToTextError(final long reference, String error);
    private static native void speechToTextRecognitionActiveChanged(final long reference, boolean working);
    private static native void speechToTextResult(final long reference, String result, boolean isFinal);
    /**
     * Checks availability and RECORD_AUDIO, tears down any earlier session, then builds the
     * listener, recognizer and intent on the UI thread and starts listening. A missing permission
     * returns at once; once granted, the listener posts a retry with the same arguments, and a
     * denial reports "permission_error". A recognizer that cannot be created reports "init_error".
     */
    public static void startSpeechToText(final long reference, final String localeId, final boolean onDevice, final boolean partialResults) {
        if (onDevice && !isOnDeviceSpeechToTextRecognitionAvailable()) {
            // no on-device speech recognition available on the device
            speechToTextError(reference, "not_supported");
            return;
        }
        if (!isSpeechToTextRecognitionAvailable()) {
            // no speech recognition available on the device
            speechToTextError(reference, "not_supported");
            return;
        }

        if(!NativeUtils.checkAndRequestPermission(new String[] { Manifest.permission.RECORD_AUDIO }, new IPluginActivityAdapter() {
            public void onPluginRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                if(requestCode == REQUEST_PERMISSION) {
                    if (ContextCompat.checkSelfPermission(Utils.getQtActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        // retry startSpeechToText after permission granted
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                startSpeechToText(reference, localeId, onDevice, partialResults);
                            }
                        });
                    } else {
                        Log.w("NativeUtils", "SpeechToText: User denied record audio permission, can not start");
                        speechToTextError(reference, "permission_error");
                    }
                    removeSelf();
                }
            }
        })) {
           return; // will call this function again after user interaction
        }

        // Only one recognizer may exist, so the old one is destroyed and its listener and intent
        // dropped before a new one is built.
        if (s_speechRecognizer != null) {
            // destroy previously created speech recognizer
            s_speechRecognizer.destroy();
            s_speechRecognizer = null;
            s_recognitionListener = null;
            s_recognizerIntent = null;
        }

        final Activity activity = Utils.getQtActivity();

        // the recognizer is created and used on the main thread
        activity.runOnUiThread(new Runnable() {
            public void run() {
                s_recognitionListener = new RecognitionListener() {

                    @Override
                    public void onReadyForSpeech(Bundle bundle) {
                        // Both text buffers are reset when a new session becomes ready, so text
                        // from an earlier session never leaks in.
                        s_lastSpeechResult = "";
                        s_speechResult = "";
                        speechToTextRecognitionActiveChanged(reference, true);
                    }

                    @Override
                    public void onBeginningOfSpeech() {
                        // not used
                    }

                    @Override
                    public void onRmsChanged(float rmsdB) {
                        // not used
                    }

                    @Override
                    public void onBufferReceived(byte[] bytes) {
                        // not used
                    }

                    @Override
                    public void onEndOfSpeech() {
                        // not used
                    }

                    @Override
                    public void onError(int error) {
                        String errorString = "unknown_error";
                        // Maps SpeechRecognizer error codes to strings sent to the native side; a
                        // code not listed here stays "unknown_error". The error and the inactive
                        // state are reported, but the recognizer is left in s_speechRecognizer
                        // until a later start or cancel.
                        switch(error) {
                            case SpeechRecognizer.ERROR_AUDIO:
                                errorString = "audio_error"; break;
                            case SpeechRecognizer.ERROR_CLIENT:
                                errorString = "client_error"; break;
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                errorString = "permission_error"; break;
                            case SpeechRecognizer.ERROR_NETWORK:
                                errorString = "network_error"; break;
                            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                                errorString = "network_timeout"; break;
                            case SpeechRecognizer.ERROR_NO_MATCH:
                                errorString = "no_match"; break;
                            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                                errorString = "busy"; break;
                            case SpeechRecognizer.ERROR_SERVER:
                                errorString = "server_error"; break;
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                errorString = "speech_timeout"; break;
                            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
                                errorString = "language_not_supported"; break;
                            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                                errorString = "language_unavailable"; break;
                            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                                errorString = "server_disconnected"; break;
                            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
                                errorString = "too_many_requests"; break;
                        }

                        Log.e("NativeUtils", "Speech recognition error: " + errorString + " / " + error);
                        speechToTextError(reference, errorString);
                        speechToTextRecognitionActiveChanged(reference, false);
                    }

                    @Override
                    public void onResults(Bundle bundle) {
                        handleResults(bundle, true);
                    }

                    @Override
                    public void onPartialResults(Bundle bundle) {
                        handleResults(bundle, false);
                    }

                    // Only the first alternative is used. Example with partial results: "hello"
                    // becomes "Hello" because nothing is accumulated yet; then "hello world" gives
                    // "Hello world". An empty result then moves "Hello world" into s_speechResult,
                    // and the next "how are you" becomes " how are you", so the output is "Hello
                    // world how are you". A null or empty list re-reports the current text without
                    // changing state.
                    private void handleResults(Bundle bundle, boolean isFinal) {
                        ArrayList<String> result = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        String outputText = "";

                        if (result != null && !result.isEmpty()) {
                            outputText = result.get(0); // take the first (most likely) result

                            // capitalize the first letter of the overall text
                            if (outputText.length() > 0 && s_speechResult.length() == 0)
                                outputText = outputText.substring(0, 1).toUpperCase() + outputText.substring(1);
                            else if (outputText.length() > 0) // a new segment after earlier text starts with a space
                                outputText = " " + outputText;

                            // The empty result is treated as the end of a segment; the text of the
                            // previous segment moves into s_speechResult, and later results are
                            // appended to it after a space.
                            if (outputText.length() == 0 && s_lastSpeechResult.length() > 0 && s_speechResult != s_lastSpeechResult) {
                                // an empty result ends the previous part, keep the last text in the accumulated result
                                s_speechResult += s_lastSpeechResult;
                            }
                            s_lastSpeechResult = outputText;
                            final String outputResult = s_speechResult + outputText;

                            speechToTextResult(reference, outputResult, isFinal);
                        } else {
                            // no result text, report the text collected so far
                            final String outputResult = s_speechResult + s_lastSpeechResult;

                            speechToTextResult(reference, outputResult, isFinal);
                        }

                        // A final result ends the session: listening stops and inactive is
                        // reported. The recognizer is destroyed 120 ms later, outside its own
                        // callback, after a null check because cancel or a new start may already
                        // have cleared it.
                        if (isFinal) {
                            s_speechRecognizer.stopListening();
                            speechToTextRecognitionActiveChanged(reference, false);

                            // destroy the recognizer with a delay of 120 ms
                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    if (s_speechRecognizer != null) {
                                        s_speechRecognizer.destroy();
                                        s_speechRecognizer = null;
                                        s_recognitionListener = null;
                                        s_recognizerIntent = null;
                                    }

                                }
                            }, 120);
                        }
                    }

                    @Override
                    public void onEvent(int eventType, Bundle bundle) {
                        // not used
                    }
                };

                // On-device creation needs API S. On older devices the recognizer stays null, so
                // the check below reports "init_error".
                if (onDevice) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        s_speechRecognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(activity.getApplicationContext());
                    }
                } else {
                    s_speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity.getApplicationContext());
                }
                s_isPartialSpeechResults = partialResults;
                if (s_speechRecognizer == null) {
                    // speech recognition could not be created
                    Log.e("NativeUtils", "Speech recognition could not be created");
                    speechToTextError(reference, "init_error");
                    return;
                }

                s_speechRecognizer.setRecognitionListener(s_recognitionListener);

                s_recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                s_recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                s_recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, partialResults);
                // Up to three alternatives are requested, though handleResults reads only the
                // first.
                s_recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3); // provide maximum 3 options
                if (partialResults) {
                    // long silence lengths so that recognition continues until stopped manually
                    s_recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 150000);
                    s_recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 150000);
                }

                s_recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeId);
                if (onDevice)
                    s_recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, onDevice);

                // The listener was set above, so onReadyForSpeech, which resets the buffers and
                // reports active, reaches it.
                s_speechRecognizer.startListening(s_recognizerIntent);
            }
        });
    }
}
