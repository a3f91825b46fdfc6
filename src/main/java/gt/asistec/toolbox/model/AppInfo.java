package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import gt.asistec.toolbox.util.VersionComparator;

import java.util.List;
import java.util.Map;

/**
 * Una entrada del catálogo: app, librería ({@code lib}) o runtime. La versión instalada y el
 * bloqueo local se completan en este equipo.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInfo {
    public String id;
    public String name;
    /** {@code app} (por defecto), {@code lib} o {@code runtime}. */
    public String type;
    /** Carpeta de instalación; vacía = el id. */
    public String installFolder;
    /** true = se instala en la carpeta compartida de runtimes. */
    public boolean shared;
    /** Ids de los componentes que necesita. */
    public List<String> requires;
    /** Versión mínima exigida por id requerido. */
    public Map<String, String> minVersions;
    /** Instalador completo por SO ({@code windows}, {@code linux}, {@code mac}). */
    public Map<String, Artifact> installers;
    /** Actualización ofrecida. */
    public Artifact update;
    /** Cómo se cierra para actualizar ({@code graceful}…); vacía = no se cierra sola. */
    public String closePolicy;
    public boolean selfUpdates;

    /** Versión instalada en este equipo (null = no instalada). */
    public String installedVersion;
    /** Este equipo ya fracasó demasiadas veces con la versión ofrecida: no se cierra sola. */
    @JsonIgnore
    public boolean closeBlockedLocally;

    public boolean isInstalled() {
        return installedVersion != null && !installedVersion.isBlank();
    }

    public boolean isLibs() { return "lib".equals(type); }

    public boolean isRuntime() { return "runtime".equals(type); }

    /** Componente del ToolBox (librería o runtime), no una app que el usuario abre. */
    public boolean isUtility() { return isLibs() || isRuntime(); }

    public boolean isShared() { return shared; }

    public String folderName() {
        return installFolder != null && !installFolder.isBlank() ? installFolder : id;
    }

    public Artifact installerFor(String os) {
        return installers != null ? installers.get(os) : null;
    }

    /** Instalada y con una actualización más nueva que lo instalado. */
    public boolean hasUpdate() {
        return isInstalled() && update != null && VersionComparator.isNewer(update.version, installedVersion);
    }

    /** Componente instalado cuyo artefacto (update en libs, instalador en el resto) es más nuevo. */
    public boolean hasComponentUpdate(String os) {
        Artifact a = isLibs() ? update : installerFor(os);
        return isInstalled() && a != null && VersionComparator.isNewer(a.version, installedVersion);
    }

    /** Versión mínima que esta app exige del componente {@code id}, o null. */
    public String minRequerida(String id) {
        return minVersions != null ? minVersions.get(id) : null;
    }

    /** ¿Se puede cerrar sola para actualizar? Necesita una política y que no esté bloqueada aquí. */
    public boolean autoCloseAllowed() {
        return !closeBlockedLocally && closePolicy != null && !closePolicy.isBlank()
                && !"none".equalsIgnoreCase(closePolicy);
    }
}
