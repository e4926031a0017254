package com.nordalio.api;

/**
 * Settings for one barcode scan. Ugi.barcodeConfigurationDefault() gives the reader's defaults.
 */
public class UgiBarcodeConfiguration {
    /**
     * Package-private: apps get an instance from Ugi.barcodeConfigurationDefault().
     */
    UgiBarcodeConfiguration() {
    }

    //! Volume of the scan sound, 0 to 1
    public double volume;
    //! Play the sound on the phone rather than on the reader, if possible
    public boolean useLocalSoundIfPossible;
}
