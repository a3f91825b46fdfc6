package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Un archivo descargable del catálogo: versión, URL y sus comprobaciones. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Artifact {
    public String version;
    /** Absoluta, o relativa al servidor ({@code /downloads/...}). */
    public String url;
    /** SHA-256 en hexadecimal; vacío o null = sin comprobación. */
    public String sha256;
    /** Firma Ed25519 en Base64 sobre los bytes del archivo; vacía o null = sin firma. */
    public String signature;
    public String changelog;
}
