package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/** El {@code manifest.json} de la raíz de un paquete .7z. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppManifest {
    public String id;
    public String name;
    public String version;
    /** Ejecutable relativo a la instalación, por SO ({@code windows}, {@code linux}, {@code mac}). */
    public Map<String, String> launch;
    /** JAR a lanzar con java cuando no hay ejecutable para el SO. */
    public String mainJar;
    public List<String> jvmArgs;
    /** Java propio de la app, relativo a la instalación, por SO. */
    public Map<String, String> java;
    public Shortcuts shortcuts;
    /** Configuración de la app que se respalda y nunca se borra: nombre → ruta. */
    public Map<String, String> configPaths;
    /** Patrones de archivos a quitar al instalar ({@code *}, {@code **}, {@code ?}). */
    public List<String> remove;
    /** Respaldo automático diario de la configuración. */
    public boolean autoBackup;

    /** Accesos directos que pide la app. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Shortcuts {
        public String name;
        public boolean desktop;
        public boolean startMenu;
        public String icon;
    }
}
