#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): prepares what the Android build tools would.

1. Copies src/main/java and stubs/ (stand-ins for outside code) to target/app-src, and
   stubs/host (the host's side: Robolectric shadows, the back end's server) to target/host-src, leaving out the files named in build/left-out.txt.
2. Unpacks each AAR that Maven copied to target/aars: its classes into target/classes (and
   target/aar-jars for the scratch compile), its resources into target/aar-res (rewriting the
   AAPT2-only forms that Debian's aapt v1 rejects).
3. Runs aapt once: R for com.zalrebex.elloapp and every library package, and target/resources.ap_.
4. Writes the test config that Robolectric reads (com/android/tools/test_config.properties).
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
STUBS = os.path.join(ROOT, 'stubs')
APP = 'com/zalrebex/zangi/'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def left_out():
    names = set()
    with open(os.path.join(ROOT, 'build', 'left-out.txt')) as f:
        for line in f:
            line = line.strip()
            if line and not line.startswith('#'):
                names.add(line.split()[0])
    return names


def copy_sources():
    skip = left_out()
    for out, srcs in (('app-src', (SRC, STUBS)), ('host-src', (os.path.join(STUBS, 'host'),))):
        out = os.path.join(TARGET, out)
        shutil.rmtree(out, ignore_errors=True)
        os.makedirs(out)
        for src in srcs:
            for d, _, files in os.walk(src):
                for n in files:
                    path = os.path.relpath(os.path.join(d, n), ROOT).replace(os.sep, '/')
                    rel = os.path.relpath(os.path.join(d, n), src).replace(os.sep, '/')
                    if (rel.startswith(APP) and rel[len(APP):] in skip) or path in skip \
                            or (out.endswith('app-src') and path.startswith('stubs/host/')) \
                            or (n.endswith('.properties') and any(x.startswith('stubs/host/com/zalrebex/zangi/host/engine/') for x in skip)):
                        continue
                    os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                    shutil.copy2(os.path.join(d, n), os.path.join(out, rel))


def fix_res(res):
    for d, _, files in os.walk(res):
        for n in files:
            if not n.endswith('.xml'):
                continue
            p = os.path.join(d, n)
            s = open(p, encoding='utf-8').read()
            t = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', s)
            if '/values' in d:
                t = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', t)
                t = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r'<attr \1', t)
            if '/layout' in d:
                t = t.replace('"@id/', '"@+id/')
            if t != s:
                open(p, 'w', encoding='utf-8').write(t)


def unpack_aars():
    aars = os.path.join(TARGET, 'aars')
    classes = os.path.join(TARGET, 'classes')
    jars = os.path.join(TARGET, 'aar-jars')
    resdir = os.path.join(TARGET, 'aar-res')
    os.makedirs(jars, exist_ok=True)
    os.makedirs(resdir, exist_ok=True)
    packages, res_dirs = [], []
    for aar in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not aar.endswith('.aar'):
            continue
        name = aar[:-4]
        with zipfile.ZipFile(os.path.join(aars, aar)) as z:
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res = os.path.join(resdir, name)
            if not os.path.isdir(res):
                members = [m for m in z.namelist() if m.startswith('res/') and not m.endswith('/')]
                for m in members:
                    z.extract(m, os.path.join(resdir, name + '.tmp'))
                os.makedirs(os.path.join(resdir, name + '.tmp', 'res'), exist_ok=True)
                os.rename(os.path.join(resdir, name + '.tmp', 'res'), res)
                shutil.rmtree(os.path.join(resdir, name + '.tmp'), ignore_errors=True)
                fix_res(res)
            if os.listdir(res):
                res_dirs.append(res)
            for m in z.namelist():
                if m == 'classes.jar' or (m.startswith('libs/') and m.endswith('.jar')):
                    jar = os.path.join(jars, name + ('' if m == 'classes.jar' else '-' + os.path.basename(m)[:-4]) + '.jar')
                    if not os.path.exists(jar):
                        with open(jar, 'wb') as f:
                            f.write(z.read(m))
    for jar in sorted(os.listdir(jars)):
        with zipfile.ZipFile(os.path.join(jars, jar)) as z:
            for m in z.namelist():
                if (m.endswith('.class') and not m.startswith('META-INF/')) or m.endswith('.kotlin_module'):
                    dest = os.path.join(classes, m)
                    if not os.path.exists(dest):
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, 'wb') as f:
                            f.write(z.read(m))
    return packages, res_dirs


def aapt(packages, res_dirs):
    gen = os.path.join(TARGET, 'app-src')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    if os.path.isdir(os.path.join(ROOT, 'src', 'main', 'assets')):
        cmd += ['-A', os.path.join(ROOT, 'src', 'main', 'assets')]
    for r in res_dirs:
        cmd += ['-S', r]
    extra = sorted(set(p for p in packages if p != 'com.zalrebex.elloapp'))
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    cmd += ['-J', gen, '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(cmd, check=True)


def test_config():
    d = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=com.zalrebex.elloapp\n')


if __name__ == '__main__':
    os.makedirs(TARGET, exist_ok=True)
    copy_sources()
    aapt(*unpack_aars())
    test_config()
