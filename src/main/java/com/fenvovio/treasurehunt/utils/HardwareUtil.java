package com.fenvovio.treasurehunt.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.fenvovio.treasurehunt.constants.LevelTypes;
import com.fenvovio.treasurehunt.dto.HardwareDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;

/**
 * Device hardware capabilities and the hardware a game screen needs.
 */
public class HardwareUtil {

    /**
     * Camera and Bluetooth presence from the package manager's system features, compass
     * (magnetic field sensor) and accelerometer from the sensor manager.
     */
    public static HardwareDto getHardWareInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        HardwareDto hardwareDto = new HardwareDto();
        hardwareDto.setHasCamera(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
        hardwareDto.setHasBluetooth(packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
        hardwareDto.setHasCompass(sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
        hardwareDto.setHasAccelerometer(sensorManager != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
        return hardwareDto;
    }

    /**
     * False when the screen's level type needs hardware the device lacks: QR code scanning needs
     * a camera, catch-me (augmented reality) a camera, compass and accelerometer, beacon screens
     * Bluetooth. Compass screens fall back to a map, so they need nothing.
     */
    public static boolean checkForHardwareCompatibility(HardwareDto hardwareDto, ScreenConfigDto screenConfigDto) {
        String levelType = screenConfigDto.getLevelType();
        if (LevelTypes.QRCODE.toString().equals(levelType)) {
            return hardwareDto.isHasCamera();
        } else if (LevelTypes.CATCHME.toString().equals(levelType)) {
            return hardwareDto.isHasCamera() && hardwareDto.isHasCompass() && hardwareDto.isHasAccelerometer();
        } else if (LevelTypes.BEACON.toString().equals(levelType)) {
            return hardwareDto.isHasBluetooth();
        }
        return true;
    }
}
