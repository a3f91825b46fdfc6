/*
 * Tests two static checks of DependencyResolver. verificarMinima passes silently when no minimum
 * is set or the installed version reaches it, and otherwise throws an IOException naming both apps
 * and the component's current state. cubiertoPorJvmDelToolbox is expected true for a runtime with
 * id java on mac at major version 21, and false once any one of those conditions changes or a mac
 * installer is present.
 */
package gt.asistec.toolbox.service;

import static org.junit.jupiter.api.Assertions.*;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DependencyResolverTest {

    static AppInfo app(String id, String name, String type) {
        AppInfo a = new AppInfo();
        a.id = id;
        a.name = name;
        a.type = type;
        return a;
    }

    @Test
    void minimumVersionMustBeReachedOrTheActionStops() throws Exception {
        AppInfo caja = app("caja", "Caja", "app");
        AppInfo lib = app("lib", "Lib", "lib");
        DependencyResolver.verificarMinima(caja, lib, "1.0");          // no minimum
        // A null app with a null version and no minimum also passes.
        DependencyResolver.verificarMinima(null, lib, null);
        caja.minVersions = Map.of("lib", "1.10");
        DependencyResolver.verificarMinima(caja, lib, "1.10");
        // With a minimum of 1.10, 2.0 passes and 1.9 fails below, so versions compare numerically:
        // as plain strings "1.9" would sort after "1.10".
        DependencyResolver.verificarMinima(caja, lib, "2.0");
        IOException e = assertThrows(IOException.class, () -> DependencyResolver.verificarMinima(caja, lib, "1.9"));
        assertTrue(e.getMessage().startsWith("Caja necesita Lib 1.10 o superior; queda en 1.9"), e.getMessage());
        // A null installed version is reported as not installed.
        e = assertThrows(IOException.class, () -> DependencyResolver.verificarMinima(caja, lib, null));
        assertTrue(e.getMessage().contains("; no está instalado"), e.getMessage());
    }

    @Test
    void toolboxJvmCoversJavaOnlyOnMacWithoutInstallerFrom21() {
        AppInfo java = app("java", "Java", "runtime");
        assertTrue(DependencyResolver.cubiertoPorJvmDelToolbox(java, "mac", 21));
        assertFalse(DependencyResolver.cubiertoPorJvmDelToolbox(java, "mac", 17));
        assertFalse(DependencyResolver.cubiertoPorJvmDelToolbox(java, "linux", 21));
        assertFalse(DependencyResolver.cubiertoPorJvmDelToolbox(app("java", "Java", "lib"), "mac", 21));
        assertFalse(DependencyResolver.cubiertoPorJvmDelToolbox(app("node", "Node", "runtime"), "mac", 21));
        // Any mac installer, even an empty Artifact, means the toolbox JVM no longer covers it.
        java.installers = Map.of("mac", new Artifact());
        assertFalse(DependencyResolver.cubiertoPorJvmDelToolbox(java, "mac", 21));
    }
}
