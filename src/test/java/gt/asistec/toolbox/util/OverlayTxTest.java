package gt.asistec.toolbox.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class OverlayTxTest {

    static List<Path> hermanos(Path d) throws Exception {
        try (var l = Files.list(d.getParent())) { return l.toList(); }
    }

    @Test
    void revertirDevuelveLoApartadoYBorraLoCreado_confirmarSoloBorraLoApartado() throws Exception {
        Path d = Files.createTempDirectory("tx-").resolve("app");
        Path a = d.resolve("bin/a"), nuevo = d.resolve("lib/n");
        for (boolean confirmar : new boolean[]{false, true}) {
            Files.createDirectories(a.getParent());
            Files.writeString(a, "viejo");
            try (OverlayTx tx = OverlayTx.begin("app", "2.0", d)) {
                tx.stageAside(List.of(a), List.of(d.resolve("falta")));
                assertFalse(Files.exists(a));
                FileRetry.copyWithRetry(Files.writeString(d.resolveSibling("src"), "nuevo"), a);
                FileRetry.copyWithRetry(d.resolveSibling("src"), nuevo);
                tx.trackCreated(a);
                tx.trackCreated(nuevo);
                if (confirmar) tx.commit();
            }
            assertEquals(confirmar ? "nuevo" : "viejo", Files.readString(a));
            assertEquals(confirmar, Files.exists(nuevo));
            assertEquals(List.of(d, d.resolveSibling("src")), hermanos(d).stream().sorted().toList());
        }
    }
}
