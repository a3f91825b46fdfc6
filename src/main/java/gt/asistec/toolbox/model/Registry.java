package gt.asistec.toolbox.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Catálogo que entrega el servidor (o el mock): el usuario de la sesión y las apps. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Registry {
    /** Datos de la cuenta (nombre, email…); null en el mock. */
    public Map<String, Object> user;
    public List<AppInfo> apps = new ArrayList<>();
}
