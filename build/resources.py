"""Resource step of the Maven build (generate-sources).

Unzips each AAR's classes.jar onto the class path, rewrites its res/ for Debian's aapt 1,
runs one aapt call over the app's and the libraries' res, writes com.lanvazo.R, each
library's R (from its R.txt, with the app's values), the resources apk and the
test_config.properties Robolectric reads.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

TARGET = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
GEN = os.path.join(TARGET, "generated-sources", "r")


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        if "classes.jar" not in z.namelist():
            return
        with zipfile.ZipFile(z.open("classes.jar")) as classes:
            classes.extractall(dest)


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'(<attr[^>]*name="android:[^"]+"[^>]*?)\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
    # framework-res (API 29) has no android:lStar; core's styleable keeps its app:lStar twin
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
    return text, macros


def extract_res(aar, dest):
    """Copies an AAR's res/ to dest with the rewrites; returns its package and R.txt."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        symbols = z.read("R.txt").decode() if "R.txt" in names else ""
        macros = {}
        files = {}
        for name in names:
            if not name.startswith("res/") or name.endswith("/"):
                continue
            folder = name.split("/")[1]
            # framework-res (API 29) lacks the attributes of the -v31 and later variants
            version = re.search(r"-v(\d+)", folder)
            if version and int(version.group(1)) > 29:
                continue
            data = z.read(name)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text, found = rewrite_values(text)
                    macros.update(found)
                elif folder.startswith("layout"):
                    text = text.replace('"@id/', '"@+id/')
                files[name] = text
            else:
                files[name] = data
        for name, content in files.items():
            if isinstance(content, str):
                for macro, value in macros.items():
                    content = content.replace("@macro/" + macro, value)
                content = content.encode("utf-8")
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(content)
    return package, symbols


def read_symbols(text):
    entries = []
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            entries.append((parts[0], parts[1], parts[2], parts[3]))
    return entries


def write_library_r(package, names, values):
    out = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for kind, rtype, name in names:
        # a dropped android: attribute reads its app twin (ColorStateListItem_android_lStar)
        value = values.get((rtype, name), values.get((rtype, name.replace("_android_", "_"))))
        if value is not None:
            by_type.setdefault(rtype, []).append((kind, name, value))
    for rtype in sorted(by_type):
        out.append("  public static final class %s {" % rtype)
        for kind, name, value in by_type[rtype]:
            if kind == "int[]":
                out.append("    public static final int[] %s = %s;" % (name, value))
            else:
                out.append("    public static final int %s = %s;" % (name, value))
        out.append("  }")
    out.append("}")
    path = os.path.join(GEN, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("\n".join(out) + "\n")


def main():
    classes = os.path.join(TARGET, "classes")
    shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    libraries = {}
    res_dirs = []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        unzip_classes(aar, classes)
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(TARGET, "aar-res", name)
        package, symbols = extract_res(aar, dest)
        libraries.setdefault(package, set()).update(
            (kind, rtype, sym) for kind, rtype, sym, _ in read_symbols(symbols))
        if os.path.isdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
    for aar in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
        unzip_classes(aar, os.path.join(TARGET, "test-aar-classes"))

    symbols_dir = os.path.join(TARGET, "r")
    os.makedirs(symbols_dir, exist_ok=True)
    os.makedirs(GEN, exist_ok=True)
    apk = os.path.join(TARGET, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "-J", GEN, "--output-text-symbols", symbols_dir,
               "-M", MANIFEST, "-S", os.path.abspath("src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--auto-add-overlay", "-I", FRAMEWORK, "-F", apk]
    subprocess.run(command, check=True)

    values = {(rtype, name): value for _, rtype, name, value
              in read_symbols(open(os.path.join(symbols_dir, "R.txt")).read())}
    for package, names in libraries.items():
        if package != "com.lanvazo":
            write_library_r(package, sorted(names), values)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lanvazo\n"
                % (apk, MANIFEST))


if __name__ == "__main__":
    main()
