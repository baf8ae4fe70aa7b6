#!/usr/bin/env python3
"""Run by the Maven build (exec-maven-plugin, generate-sources): prepares what an Android build tool would.

usage: prepare.py FRAMEWORK_APK
- target/classes: the classes of each AAR the app needs; target/test-classes: those of test-only AARs.
- target/resources.ap_ and target/generated-sources/r: the app's and the AARs' resources linked by aapt 1;
  the libraries' R classes are kept, the app's shipped R.java stays.
- target/test-classes/com/android/tools/test_config.properties: tells Robolectric where they are.
- target/native: the SIP stand-in stubs/cherrysip, built by its build.sh.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
APP = "cn.evvonia.cherrycall"


def reset(path):
    shutil.rmtree(path, ignore_errors=True)
    os.makedirs(path)


def aars(kind):
    d = os.path.join(T, "aars", kind)
    return {f: os.path.join(d, f) for f in sorted(os.listdir(d))} if os.path.isdir(d) else {}


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as j, zipfile.ZipFile(j) as jar:
                    for entry in jar.namelist():
                        if entry.endswith((".class", ".kotlin_module")):
                            jar.extract(entry, dest)


def unpack_res(aar, dest):
    """Extracts res/ of an AAR in the form aapt 1 reads; returns its package, or None without res."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return None
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        for n in names:
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                # API 31+ attributes that the framework apk (API 29) lacks
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", text)
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', "", text)
                data = text.encode("utf-8")
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
        return package


def main():
    framework = sys.argv[1]

    main_aars, all_aars = aars("main"), aars("all")
    classes, test_classes = os.path.join(T, "classes"), os.path.join(T, "test-classes")
    reset(classes)
    os.makedirs(test_classes, exist_ok=True)
    for name, path in all_aars.items():
        unpack_classes(path, classes if name in main_aars else test_classes)

    res_root = os.path.join(T, "aar-res")
    reset(res_root)
    gen = os.path.join(T, "generated-sources", "r")
    reset(gen)
    packages, res_dirs = [], []
    for name, path in all_aars.items():
        package = unpack_res(path, os.path.join(res_root, name))
        if package:
            packages.append(package)
            res_dirs += ["-S", os.path.join(res_root, name, "res")]
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(ROOT, "src", "main", "assets")
    apk = os.path.join(T, "resources.ap_")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                    "-M", manifest, "-S", os.path.join(ROOT, "src", "main", "res"), *res_dirs,
                    "-A", assets, "-I", framework, "-J", gen,
                    "--extra-packages", ":".join(sorted(set(packages))), "-F", apk], check=True)
    os.remove(os.path.join(gen, *APP.split("."), "R.java"))

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                f"android_merged_assets={assets}\nandroid_custom_package={APP}\n")

    native = os.path.join(ROOT, "stubs", "cherrysip", "build.sh")
    if os.path.exists(native):
        subprocess.run(["bash", native, os.path.join(T, "native")], check=True)


if __name__ == "__main__":
    main()
