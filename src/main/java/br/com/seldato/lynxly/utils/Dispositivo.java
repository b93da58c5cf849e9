package br.com.seldato.lynxly.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Device helpers: the soft keyboard and the network state.
 */
public class Dispositivo {

    public static void hideSoftKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyBoard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * True when a data network (wifi or mobile) is connected.
     */
    public static boolean isRedeDadosAtivada(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The height of the window's visible area now, with the keyboard closed: the reference for keyBoardOpen.
     */
    public static int checkConfigKeyboard(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.height();
    }

    /**
     * The keyboard counts as open when it takes more than a quarter of the reference height.
     */
    public static boolean keyBoardOpen(Activity activity, int screenSize) {
        return screenSize - checkConfigKeyboard(activity) > screenSize / 4;
    }
}
