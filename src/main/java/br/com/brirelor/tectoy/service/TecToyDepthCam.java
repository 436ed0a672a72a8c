package br.com.brirelor.tectoy.service;

import android.content.Context;

import br.com.brirelor.tectoy.TecToyCameraProfundidadeCallback;

import depthcam.DepthCamera;

/**
 * Câmera de profundidade do K2: cada distância medida chega ao callback em centímetros.
 */
class TecToyDepthCam {

    TecToyDepthCam(Context ctx, TecToyCameraProfundidadeCallback callback) {
        DepthCamera camera = DepthCamera.open();
        if (camera == null) throw new IllegalStateException("Câmera de profundidade não encontrada");
        camera.start(milimetros -> callback.retornarDistancia(milimetros / 10));
    }
}
