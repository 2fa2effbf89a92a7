#!/usr/bin/env python3
"""Passo di build Android per Maven (chiamato da pom.xml nella fase generate-sources).

Maven non sa usare le AAR: qui se ne estraggono le classi in target/classes (quelle dei soli test in
target/test-classes), si compilano le risorse con aapt in target/resources.ap_, con gli id di
src/main/java/it/mitevia/phonecheck/R.java fissati da un public.xml, si scrive una classe R con gli
id compilati per ogni pacchetto di libreria e il test_config.properties che Robolectric legge.
"""
import io, os, re, subprocess, zipfile

T = "target"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
APK = os.path.abspath(T + "/resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

# Le tre cose che l'aapt di Debian (aapt1) rifiuta nelle risorse di queste librerie.
REWRITES = [
    (re.compile(r'<id name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
    (re.compile(r'<attr format="[^"]*" (name="android:)'), r"<attr \1"),
    (re.compile(r'"@id/'), '"@+id/'),
]


def aars(name):
    text = open(f"{T}/{name}").read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for jar in [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
            with zipfile.ZipFile(io.BytesIO(z.read(jar))) as j:
                j.extractall(out, [n for n in j.namelist() if not n.endswith("/") and "module-info" not in n])


def unpack_res(aar, i):
    """Estrae res/ (riscritto per aapt1); ritorna (cartella res o None, package, simboli di R.txt)."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        pkg = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        symbols = z.read("R.txt").decode().splitlines() if "R.txt" in names else []
        res = f"{T}/aar-res/{i}"
        for n in [n for n in names if n.startswith("res/") and not n.endswith("/")]:
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                for pattern, repl in REWRITES:
                    text = pattern.sub(repl, text)
                data = text.encode("utf-8")
            path = os.path.join(res, n[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return (res if os.path.isdir(res) else None), pkg, symbols


def pin_ids():
    """public.xml e ids.xml dagli id di R.java, perché aapt assegni proprio quelli."""
    src = open("src/main/java/it/mitevia/phonecheck/R.java").read()
    public, ids = [], []
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", src, re.S):
        for name, value in re.findall(r"int (\w+) = (\d+);", body):
            name = name.replace("_", ".") if kind == "style" else name
            public.append(f'<public type="{kind}" name="{name}" id="0x{int(value):08x}"/>')
            if kind == "id":
                ids.append(f'<item type="id" name="{name}"/>')
    os.makedirs(f"{T}/aapt-pin/values", exist_ok=True)
    for name, items in (("public", public), ("ids", ids)):
        with open(f"{T}/aapt-pin/values/{name}.xml", "w") as f:
            f.write("<resources>\n" + "\n".join(items) + "\n</resources>\n")


def write_library_r(pkg, symbols, compiled):
    classes = {}
    for line in symbols:
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in compiled:
            jtype, value = compiled[(parts[1], parts[2])]
            classes.setdefault(parts[1], set()).add(f"        public static {jtype} {parts[2]} = {value};")
    out = f"{T}/generated-sources/r/{pkg.replace('.', '/')}"
    os.makedirs(out, exist_ok=True)
    with open(f"{out}/R.java", "w") as f:
        f.write(f"package {pkg};\n\npublic final class R {{\n")
        for kind, fields in sorted(classes.items()):
            f.write(f"    public static final class {kind} {{\n" + "\n".join(sorted(fields)) + "\n    }\n")
        f.write("}\n")


def main():
    main_aars = aars("aars-main.txt")
    for aar in main_aars:
        unpack_classes(aar, f"{T}/classes")
    for aar in set(aars("aars-test.txt")) - set(main_aars):
        unpack_classes(aar, f"{T}/test-classes")

    pin_ids()
    res_dirs, packages = ["src/main/res", f"{T}/aapt-pin"], {}
    for i, aar in enumerate(main_aars):
        res, pkg, symbols = unpack_res(aar, i)
        if res:
            res_dirs.append(res)
        packages.setdefault(pkg, []).extend(symbols)

    gen = f"{T}/aapt-gen"
    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
           "-F", APK, "-J", gen, "--output-text-symbols", gen]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)

    compiled = {}
    for line in open(f"{gen}/R.txt").read().splitlines():
        jtype, kind, name, value = line.split(" ", 3)
        compiled[(kind, name)] = (jtype, value)
    for pkg, symbols in packages.items():
        if pkg != "it.mitevia.phonecheck":
            write_library_r(pkg, symbols, compiled)

    os.makedirs(f"{T}/test-classes/com/android/tools", exist_ok=True)
    with open(f"{T}/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\n"
                "android_custom_package=it.mitevia.phonecheck\n")


main()
