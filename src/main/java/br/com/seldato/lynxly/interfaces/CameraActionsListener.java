/*
 * Callbacks for switching cameras and turning lights on or off.
 */
package br.com.seldato.lynxly.interfaces;

public interface CameraActionsListener {

    void onChangeCamera();
    void onToggleLights(boolean on);

}
