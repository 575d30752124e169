package com.lanlazo.renbedex.camera.a;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Rational;
import android.util.Size;

import androidx.camera.camera2.interop.Camera2CameraInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Reads what a camera offers from its camera2 characteristics (sizes per output, focus modes,
 * torch, facing, hardware level, capabilities) and picks sizes from those lists.
 */
public final class a_2 {

    public static final a_2 a = new a_2();

    private static final double ASPECT_TOLERANCE = 0.01;

    private a_2() {
    }

    /** Area of a size, in pixels. */
    public int a(Size size) {
        return size.getWidth() * size.getHeight();
    }

    /**
     * Among the sizes with the aspect ratio, the one closest in area to the target; null when no
     * size has that ratio.
     */
    public Size b(List<Size> sizes, Size target, Rational aspectRatio) {
        Size best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Size size : sizes) {
            double ratio = (double) size.getWidth() / size.getHeight();
            if (Math.abs(ratio - aspectRatio.doubleValue()) > ASPECT_TOLERANCE) {
                continue;
            }
            long distance = Math.abs((long) a(size) - a(target));
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The first of the preferred sizes that the camera offers, or null. */
    public Size c(List<Size> sizes, List<Size> preferred) {
        for (Size size : preferred) {
            if (n(sizes, size)) {
                return size;
            }
        }
        return null;
    }

    /** The focus modes among the camera's autofocus modes (CONTROL_AF_MODE_* values). */
    public FocusModes d(List<Object> afModes) {
        EnumSet<k_2> modes = EnumSet.noneOf(k_2.class);
        for (Object mode : afModes) {
            if (!(mode instanceof Integer)) {
                continue;
            }
            switch ((Integer) mode) {
                case CameraMetadata.CONTROL_AF_MODE_AUTO:
                    modes.add(k_2.AUTO_FOCUS);
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                    modes.add(k_2.CONTINUOUS_VIDEO_FOCUS);
                    break;
                case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                    modes.add(k_2.CONTINUOUS_PICTURE_FOCUS);
                    break;
                default:
                    break;
            }
        }
        return new FocusModes(modes);
    }

    /** Name of the way a camera faces (a CameraCharacteristics.LENS_FACING_* value). */
    public String e(int facing) {
        switch (facing) {
            case CameraMetadata.LENS_FACING_FRONT:
                return "FRONT";
            case CameraMetadata.LENS_FACING_BACK:
                return "BACK";
            case CameraMetadata.LENS_FACING_EXTERNAL:
                return "EXTERNAL";
            default:
                return "UNKNOWN";
        }
    }

    /** The camera's capabilities (REQUEST_AVAILABLE_CAPABILITIES_* values). */
    public List<Object> f(Camera2CameraInfo cameraInfo) {
        return boxed(cameraInfo.getCameraCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES));
    }

    /** The sizes the camera can output in an image format. */
    public List<Size> g(Camera2CameraInfo cameraInfo, int format) {
        StreamConfigurationMap map = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(format);
        return sizes == null ? Collections.emptyList() : Arrays.asList(sizes);
    }

    /** Whether the camera can take stills at its high resolutions. */
    public boolean l(d_2 hardwareLevel) {
        return hardwareLevel == d_2.FULL || hardwareLevel == d_2.LEVEL_3;
    }

    /** Whether the camera can stream frames for analysis at its high resolutions. */
    public boolean m(d_2 hardwareLevel, List<Object> capabilities) {
        return l(hardwareLevel)
                && capabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE);
    }

    /** Whether the camera offers the size. */
    public boolean n(List<Size> sizes, Size size) {
        return sizes.contains(size);
    }

    /** The way the camera faces (a CameraCharacteristics.LENS_FACING_* value, -1 when unknown). */
    public int o(Camera2CameraInfo cameraInfo) {
        Integer facing = cameraInfo.getCameraCharacteristic(CameraCharacteristics.LENS_FACING);
        return facing == null ? -1 : facing;
    }

    public d_2 q(Camera2CameraInfo cameraInfo) {
        Integer level = cameraInfo.getCameraCharacteristic(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        if (level == null) {
            return d_2.LEGACY;
        }
        switch (level) {
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                return d_2.LIMITED;
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                return d_2.FULL;
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
                return d_2.LEVEL_3;
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
                return d_2.EXTERNAL;
            default:
                return d_2.LEGACY;
        }
    }

    /** The camera's autofocus modes (CONTROL_AF_MODE_* values). */
    public List<Object> r(Camera2CameraInfo cameraInfo) {
        return boxed(cameraInfo.getCameraCharacteristic(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
    }

    /** The sizes the camera can show a preview in. */
    public List<Size> s(Camera2CameraInfo cameraInfo) {
        StreamConfigurationMap map = cameraInfo.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        return sizes == null ? Collections.emptyList() : Arrays.asList(sizes);
    }

    /** Whether the camera has a torch. */
    public boolean t(Camera2CameraInfo cameraInfo) {
        return Boolean.TRUE.equals(cameraInfo.getCameraCharacteristic(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    private static List<Object> boxed(int[] values) {
        List<Object> list = new ArrayList<>();
        if (values != null) {
            for (int value : values) {
                list.add(value);
            }
        }
        return list;
    }

    /** A camera's focus modes. */
    public static final class FocusModes {
        private final EnumSet<k_2> modes;

        FocusModes(EnumSet<k_2> modes) {
            this.modes = modes;
        }

        /** Whether the camera has the focus mode. */
        public boolean a(k_2 mode) {
            return modes.contains(mode);
        }
    }
}
