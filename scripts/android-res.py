#!/usr/bin/env python3
"""Maven's generate-sources step for an Android app built without the Android SDK.

Maven copies the AARs of the app's libraries into target/aar (target/aar-test for test-only ones).
This script puts their classes on the class path (unzipped into target/classes, or
target/test-classes), copies their resources with the mechanical fixes that Debian's aapt v1 needs
for resources written for aapt2, and links the app's resources with theirs into R classes for the
app and every library package (target/generated-sources/r) and a resource APK
(target/resources.ap_) that Robolectric reads.

usage: android-res.py <project dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
app_res = os.path.join(base, "src/main/res")
app_assets = os.path.join(base, "src/main/assets")
gen = os.path.join(target, "generated-sources/r")
apk = os.path.join(target, "resources.ap_")
work = os.path.join(target, "aar-res")


def newest(path):
    t = os.path.getmtime(path) if os.path.exists(path) else 0
    for root, _, files in os.walk(path):
        for f in files:
            t = max(t, os.path.getmtime(os.path.join(root, f)))
    return t


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with z.open(name) as j, zipfile.ZipFile(j) as cz:
                for entry in cz.infolist():
                    n = entry.filename
                    if entry.is_dir() or n.endswith("module-info.class") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", n):
                        continue
                    cz.extract(entry, dest)


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def fix_values(text, macros):
    text = MACRO.sub("", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def attr(m):
        tag = m.group(0)
        if 'name="android:' in tag:
            tag = re.sub(r'\s+format="[^"]*"', "", tag)
        return tag
    text = re.sub(r"<attr\b[^>]*>", attr, text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
    return text


def fix_file(path, folder, macros):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    orig = text
    if folder.startswith("values"):
        text = fix_values(text, macros)
    for name, value in macros.items():
        text = text.replace("@macro/" + name, value)
    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
    if folder.startswith("layout"):
        text = text.replace('"@id/', '"@+id/')
    if text != orig:
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)


def prepare_res(aar, dest):
    """Copies one AAR's res/ with the aapt v1 fixes; returns its manifest package, or None."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        pkg = None
        if "AndroidManifest.xml" in names:
            m = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml"))
            pkg = m.group(1).decode() if m else None
        res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        if not res:
            return pkg, False
        macros = {}
        for n in res:
            if n.endswith(".xml") and n.split("/")[1].startswith("values"):
                for m in MACRO.finditer(z.read(n).decode("utf-8")):
                    macros[m.group(1)] = m.group(2)
        for n in res:
            folder = n.split("/")[1]
            if api_level(folder) >= 30:
                continue
            z.extract(n, dest)
            if n.endswith(".xml"):
                fix_file(os.path.join(dest, n), folder, macros)
    return pkg, True


def main():
    aars = sorted(os.path.join(target, "aar", f) for f in os.listdir(os.path.join(target, "aar")) if f.endswith(".aar"))
    test_dir = os.path.join(target, "aar-test")
    test_aars = sorted(os.path.join(test_dir, f) for f in os.listdir(test_dir)) if os.path.isdir(test_dir) else []
    stamp = os.path.join(target, "android-res.stamp")
    inputs = max([newest(app_res), newest(app_assets), os.path.getmtime(manifest), os.path.getmtime(__file__)]
                 + [os.path.getmtime(a) for a in aars + test_aars])
    classes = os.path.join(target, "classes")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= inputs and os.path.isdir(classes) \
            and os.path.exists(os.path.join(gen, "com/pririto/noiseremover/R.java")):
        return
    for aar in aars:
        unpack_classes(aar, classes)
    for aar in test_aars:
        unpack_classes(aar, os.path.join(target, "test-classes"))

    shutil.rmtree(work, ignore_errors=True)
    packages, res_dirs = [], []
    for aar in aars:
        dest = os.path.join(work, os.path.basename(aar)[:-4])
        pkg, has_res = prepare_res(aar, dest)
        if pkg and pkg not in packages:
            packages.append(pkg)
        if has_res:
            res_dirs.append(os.path.join(dest, "res"))
    # The API 31 attribute android:lStar, turned into a local one so that androidx.core's compiled
    # code still finds R.styleable.ColorStateListItem_android_lStar.
    extra = os.path.join(work, "_extra/res/values")
    os.makedirs(extra)
    with open(os.path.join(extra, "attrs.xml"), "w") as f:
        f.write('<resources><attr name="android_lStar" format="float"/></resources>\n')
    res_dirs.append(os.path.dirname(extra))

    # aapt v1 links against API 29 and knows no foreground service type newer than that
    # (mediaProcessing is API 35): it links a copy of the manifest without them.
    with open(manifest, encoding="utf-8") as f:
        text = f.read()
    linked_manifest = os.path.join(work, "AndroidManifest.xml")
    with open(linked_manifest, "w", encoding="utf-8") as f:
        f.write(text.replace("|mediaProcessing", ""))

    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
           "-M", linked_manifest, "-I", framework, "-J", gen, "-F", apk]
    if os.path.isdir(app_res):
        cmd += ["-S", app_res]
    for d in res_dirs:
        cmd += ["-S", d]
    if os.path.isdir(app_assets):
        cmd += ["-A", app_assets]
    cmd += ["--extra-packages", ":".join(p for p in packages if p != "com.pririto.noiseremover")]
    subprocess.run(cmd, check=True)
    open(stamp, "w").close()


main()
