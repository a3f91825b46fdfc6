package gt.asistec.toolbox.util;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Crea y retira accesos directos del programa: en Windows, atajos .lnk en el "Menú Inicio" y/o el
 * escritorio mediante el objeto COM WScript.Shell vía PowerShell; en macOS, un bundle .app.
 */
public final class ShortcutUtil {

    /**
     * Ejecutable principal del programa y su AppUserModelID (AUMID), que se asigna a los atajos
     * que apuntan a ese ejecutable.
     */
    public static final String ADINSOFT_EXE = "Adinsoft Ultimate.exe";
    public static final String ADINSOFT_AUMID = "AsisTec.AdinsoftUltimate";

    private ShortcutUtil() {}

    private static boolean isWindows() {
        return "windows".equals(PlatformUtil.osKey());
    }

    /**
     * Values are spliced into single-quoted PowerShell literals, where a doubled quote is the only
     * escape, so every quote is doubled: the ASCII one and the typographic ones (U+2018 to U+201B)
     * that PowerShell also reads as single quotes; null becomes an empty literal.
     */
    private static String esc(String s) {
        return s == null ? "" : s.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
    }

    /** Script PowerShell que define Set-Aumid: asigna {@code aumid} a los .lnk de una carpeta cuyo destino es {@code exe}. */
    static String aumidFunction(String exe, String aumid) {
        // The property-store value string is freed and the COM object released in finally blocks,
        // so a failing SetValue, Commit or Save does not leak them.
        return "Add-Type -TypeDefinition @'\n"
            + "using System;using System.Runtime.InteropServices;using System.Runtime.InteropServices.ComTypes;\n"
            + "[ComImport,Guid(\"886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99\"),InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]\n"
            + "interface IPropStore{void GetCount(out uint c);void GetAt(uint i,out PKey k);void GetValue(ref PKey k,out PVar v);void SetValue(ref PKey k,ref PVar v);void Commit();}\n"
            + "[StructLayout(LayoutKind.Sequential,Pack=4)] struct PKey{public Guid f;public uint p;}\n"
            + "[StructLayout(LayoutKind.Explicit)] struct PVar{[FieldOffset(0)]public ushort vt;[FieldOffset(8)]public IntPtr p;[FieldOffset(16)]public IntPtr q;}\n"
            + "public static class AsisTecAumid{\n"
            + " static PKey K(){PKey k=new PKey();k.f=new Guid(\"9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3\");k.p=5;return k;}\n"
            + " static object Open(string lnk,int mode){object o=Activator.CreateInstance(Type.GetTypeFromCLSID(new Guid(\"00021401-0000-0000-C000-000000000046\")));((IPersistFile)o).Load(lnk,mode);return o;}\n"
            + " public static void Set(string lnk,string id){object o=Open(lnk,2);try{IPropStore s=(IPropStore)o;PKey k=K();PVar v=new PVar();v.vt=31;v.p=Marshal.StringToCoTaskMemUni(id);try{s.SetValue(ref k,ref v);s.Commit();}finally{Marshal.FreeCoTaskMem(v.p);}((IPersistFile)o).Save(lnk,true);}finally{Marshal.ReleaseComObject(o);}}\n"
            + " public static string Get(string lnk){object o=Open(lnk,0);try{PKey k=K();PVar v;((IPropStore)o).GetValue(ref k,out v);return v.vt==31?Marshal.PtrToStringUni(v.p):null;}finally{Marshal.ReleaseComObject(o);}}\n"
            + "}\n'@\n"
            + "function Set-Aumid($dir,$recurse){if(-not $dir -or -not (Test-Path -LiteralPath $dir)){return};$sh=New-Object -ComObject WScript.Shell;"
            + "foreach($f in (Get-ChildItem -LiteralPath $dir -Filter *.lnk -Recurse:$recurse -ErrorAction SilentlyContinue)){"
            + "try{$t=$sh.CreateShortcut($f.FullName).TargetPath;if($t -and ([IO.Path]::GetFileName($t) -eq '" + esc(exe) + "')){[AsisTecAumid]::Set($f.FullName,'" + esc(aumid) + "')}}catch{}}}\n";
    }

    /** Crea/actualiza el atajo .lnk en el Escritorio y/o el Menú Inicio; si apunta al ejecutable principal, le asigna su AUMID. */
    public static void createWindows(String name, boolean desktop, boolean startMenu, String target,
            String arguments, String workingDir, String iconPath) {
        // Does nothing unless on Windows, with at least one location chosen and a non-blank name.
        if (!isWindows() || (!desktop && !startMenu) || name == null || name.isBlank()) return;
        List<String> dirs = new ArrayList<>();
        // These are PowerShell expressions, not paths. They are evaluated inside the script after
        // $progs and $desk are assigned, so that order must be kept.
        if (startMenu) dirs.add("(Join-Path $progs '" + esc(name) + ".lnk')");
        if (desktop) dirs.add("(Join-Path $desk '" + esc(name) + ".lnk')");
        // Arguments and IconLocation are assigned only when non-blank; otherwise the script never
        // sets them.
        String args = arguments != null && !arguments.isBlank() ? "$s.Arguments='" + esc(arguments) + "';" : "";
        String icon = iconPath != null && !iconPath.isBlank() ? "$s.IconLocation='" + esc(iconPath) + "';" : "";
        String body = "$w=New-Object -ComObject WScript.Shell;"
            + "$progs=[Environment]::GetFolderPath('Programs');"
            + "$desk=[Environment]::GetFolderPath('Desktop');"
            + "foreach($p in @(" + String.join(",", dirs) + ")){$s=$w.CreateShortcut($p);"
            + "$s.TargetPath='" + esc(target) + "';" + args
            + "$s.WorkingDirectory='" + esc(workingDir) + "';$s.Description='" + esc(name) + "';"
            + icon + "$s.Save();}";
        // Tags every shortcut to the main executable: Desktop at top level, Programs recursively,
        // and pinned taskbar items. This covers more than the ones just written.
        if (target != null && Path.of(target).getFileName().toString().equalsIgnoreCase(ADINSOFT_EXE)) {
            body += "\n" + aumidFunction(ADINSOFT_EXE, ADINSOFT_AUMID)
                + "Set-Aumid $desk $false;Set-Aumid $progs $true;Set-Aumid (Join-Path $env:APPDATA 'Microsoft\\Internet Explorer\\Quick Launch\\User Pinned\\TaskBar') $false;";
        }
        PowerShellUtil.run(body, 60);
    }

    /** Crea el .app (macOS); devuelve su ruta o {@code null} si en otro SO. */
    public static Path createMac(String name, String appId, String version, List<String> launchCmd, Path workDir,
            Map<String, String> env, Path icon) throws IOException {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC || name == null || name.isBlank()) return null;
        return MacAppBundle.create(MacAppBundle.appsDir(), name, appId, version, launchCmd, workDir, env, icon);
    }

    /** Retira el .app (macOS) y, si se retiró alguno, también su ícono del Dock. */
    public static void removeMac(String name, String appId) {
        if (PlatformUtil.CURRENT != PlatformUtil.OS.MAC || name == null || name.isBlank()) return;
        // A null result means no bundle was removed, so the Dock is left untouched.
        Path removed = MacAppBundle.remove(MacAppBundle.appsDir(), name, appId);
        if (removed != null) MacDock.remove(removed);
    }

    /** Retira los atajos .lnk del Escritorio y del Menú Inicio. */
    public static void removeWindows(String name) {
        if (!isWindows() || name == null || name.isBlank()) return;
        String n = esc(name);
        // Only the exact top-level name.lnk in each folder is removed; subfolders of Programs are
        // not searched.
        String body = "$progs=[Environment]::GetFolderPath('Programs');$desk=[Environment]::GetFolderPath('Desktop');"
            + "foreach($p in @((Join-Path $progs '" + n + ".lnk'),(Join-Path $desk '" + n + ".lnk'))){"
            + "if(Test-Path -LiteralPath $p){Remove-Item -LiteralPath $p -Force}}";
        PowerShellUtil.run(body);
    }
}
