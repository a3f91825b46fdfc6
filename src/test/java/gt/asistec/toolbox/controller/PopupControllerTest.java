/*
 * Checks the row actions PopupController.acciones offers for each app state: not installed,
 * installed with a newer update, up to date, a lib-type utility, and the toolbox itself.
 */
package gt.asistec.toolbox.controller;

import static gt.asistec.toolbox.controller.PopupController.Accion.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import gt.asistec.toolbox.model.AppInfo;
import gt.asistec.toolbox.model.Artifact;

import java.util.List;

import org.junit.jupiter.api.Test;

class PopupControllerTest {

    private static AppInfo app(String id, String type, String installed, String update) {
        AppInfo a = new AppInfo();
        a.id = id;
        a.type = type;
        a.installedVersion = installed;
        if (update != null) { a.update = new Artifact(); a.update.version = update; }
        return a;
    }

    @Test
    void eachRowOffersTheActionsOfItsState() {
        assertEquals(List.of(INSTALAR), PopupController.acciones(app("demo", null, null, "2.0")));
        // "1.10" counts as newer than "1.9" here, so the update is offered; plain string order
        // would rank it lower.
        assertEquals(List.of(ACTUALIZAR, ABRIR, DESINSTALAR), PopupController.acciones(app("demo", null, "1.9", "1.10")));
        assertEquals(List.of(ABRIR, DESINSTALAR), PopupController.acciones(app("demo", null, "2.0", "2.0")));
        // Las utilidades no se abren ni se actualizan sueltas; el ToolBox no se gestiona aquí.
        assertEquals(List.of(DESINSTALAR), PopupController.acciones(app("lib", "lib", "1.0", "2.0")));
        // The toolbox's own id gets an empty list, even with an update available.
        assertEquals(List.of(), PopupController.acciones(app("asistec-toolbox", null, "1.0", "2.0")));
    }
}
