package telvabex.plugins.archive.archiware;

/**
 * Basic details of an ArchiWare volume
 */
public class ArchiwareVolume {
    /**
     * These values are copied field by field into ArchiwareParameters by updateVolumeData.
     */
    public String handle;
    public String pool;
    public String volume;
    public String volumeLabel;
    public String barcode;
}
