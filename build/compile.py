#!/usr/bin/env python3
"""Developer tool: compiles the tree with kotlinc and javac outside Maven, to see each file's gaps.

  python3 build/compile.py scratch [PREFIX ...]  errors of every file (left-out ones too) under the
                                                 prefixes (paths under src/main/java/com/zalrebex/zangi/)
  python3 build/compile.py javacheck [PREFIX ...] javac errors of the Java files against every Kotlin file
                                                 that compiles
  python3 build/compile.py leftout               recomputes build/left-out.txt: every file that does not
                                                 compile, or needs one that does not, with its first errors

Needs `mvn generate-sources` run once (class path, unpacked AARs, R).
"""
import glob, os, re, subprocess, sys, tempfile, fcntl, time

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
SRC = os.path.join(ROOT, 'src', 'main', 'java')
APP = os.path.join(SRC, 'com', 'zalrebex', 'zangi')
M2 = os.path.expanduser('~/.m2/repository')
KOTLIN = '2.2.21'


def classpath():
    cp = open(os.path.join(TARGET, 'classpath.txt')).read().strip().split(os.pathsep)
    cp = [c for c in cp if c.endswith('.jar')]
    return cp + sorted(glob.glob(os.path.join(TARGET, 'aar-jars', '*.jar')))


def compiler_cp():
    pats = ['org/jetbrains/kotlin/kotlin-compiler-embeddable/%s/*.jar' % KOTLIN,
            'org/jetbrains/kotlin/kotlin-stdlib/%s/kotlin-stdlib-%s.jar' % (KOTLIN, KOTLIN),
            'org/jetbrains/kotlin/kotlin-script-runtime/%s/*.jar' % KOTLIN,
            'org/jetbrains/kotlin/kotlin-daemon-embeddable/%s/*.jar' % KOTLIN,
            'org/jetbrains/intellij/deps/trove4j/*/*.jar',
            'org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/*.jar',
            'org/jetbrains/annotations/13.0/*.jar', 'org/jetbrains/kotlin/kotlin-reflect/1.6.10/*.jar']
    return [j for p in pats for j in glob.glob(os.path.join(M2, p))]


def r_sources():
    out = []
    for d, _, files in os.walk(os.path.join(TARGET, 'app-src')):
        out += [os.path.join(d, f) for f in files if f == 'R.java']
    return out


ERR = re.compile(r'^(?:e: )?(?:file://)?([^: ]+\.(?:kt|java)):(\d+):(?:\d+:)? (error: )?(.*)$')


def kotlinc(files, out):
    args = ['java', '-Xmx5g', '-cp', os.pathsep.join(compiler_cp()),
            'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler', '-no-stdlib', '-no-reflect', '-jvm-target', '17',
            '-Xnullability-annotations=@android.annotation:warn',
            '-Xnullability-annotations=@androidx.annotation:warn', '-nowarn',
            '-cp', os.pathsep.join(classpath() + [os.path.join(M2, 'org/jetbrains/kotlin/kotlin-stdlib/%s/kotlin-stdlib-%s.jar' % (KOTLIN, KOTLIN))]),
            '-d', out]
    with tempfile.NamedTemporaryFile('w', suffix='.args', delete=False) as f:
        f.write('\n'.join('"%s"' % x for x in files))
    p = subprocess.run(args + ['@' + f.name], capture_output=True, text=True, cwd=ROOT)
    os.unlink(f.name)
    return parse(p.stdout + p.stderr, '.kt'), p.returncode


def javac(files, extra_cp, out, sourcepath=None):
    args = ['javac', '-J-Xmx3g', '-nowarn', '-proc:none', '-Xmaxerrs', '100000', '-XDshould-stop.ifError=FLOW', '-encoding', 'UTF-8',
            '-cp', os.pathsep.join(classpath() + extra_cp), '-d', out]
    if sourcepath:
        args += ['-sourcepath', sourcepath]
    with tempfile.NamedTemporaryFile('w', suffix='.args', delete=False) as f:
        f.write('\n'.join('"%s"' % x for x in files))
    p = subprocess.run(args + ['@' + f.name], capture_output=True, text=True, cwd=ROOT)
    os.unlink(f.name)
    return parse(p.stdout + p.stderr, '.java'), p.returncode


def parse(text, ext):
    errs = {}
    last = None
    for line in text.splitlines():
        m = ERR.match(line)
        if m and (line.startswith('e: ') or m.group(3)):
            last = errs.setdefault(os.path.join(ROOT, m.group(1)), [])
            last.append('%s: %s' % (m.group(2), m.group(4)))
        elif last is not None and line.strip().startswith('symbol:') and '(' not in last[-1][-1:]:
            last[-1] += ' (' + ' '.join(line.split()[1:]) + ')'
    return errs


def all_sources():
    out = []
    for top in (APP, os.path.join(ROOT, 'stubs')):
        for d, _, files in os.walk(top):
            out += [os.path.join(d, f) for f in files if f.endswith(('.kt', '.java'))]
    return sorted(out)


def rel(p):
    return os.path.relpath(p, APP) if p.startswith(APP) else os.path.relpath(p, ROOT)


def slot():
    """At most 3 scratch compiles at once on this machine."""
    while True:
        for i in range(3):
            f = open('/tmp/compile-slot-%d.lock' % i, 'w')
            try:
                fcntl.flock(f, fcntl.LOCK_EX | fcntl.LOCK_NB)
                return f
            except OSError:
                f.close()
        time.sleep(5)


def scratch(prefixes):
    lock = slot()
    files = all_sources()
    want = lambda p: not prefixes or any(rel(p).startswith(x) for x in prefixes)
    with tempfile.TemporaryDirectory() as tmp:
        kerr, _ = kotlinc(files + r_sources(), tmp)
        for f in sorted(kerr):
            if want(f):
                for e in kerr[f]:
                    print('%s:%s' % (rel(f), e))
        java = [f for f in files if f.endswith('.java') and want(f)]
        if java:
            jerr, _ = javac(java, [os.path.join(TARGET, 'classes')], tmp, sourcepath=os.path.join(TARGET, 'app-src'))
            for f in sorted(jerr):
                if (f.startswith(APP) or f.startswith(os.path.join(ROOT, 'stubs'))) and want(f):
                    for e in jerr[f]:
                        print('%s:%s' % (rel(f), e))
    lock.close()


DECL_KT = re.compile(r'^(?:(?:public|internal|open|abstract|data|sealed|enum|annotation|inline|value|final|fun)\s+)*(?:class|interface|object|typealias)\s+([A-Za-z_]\w*)', re.M)
DECL_JAVA = re.compile(r'^(?:public\s+|final\s+|abstract\s+)*(?:class|interface|enum|@interface)\s+([A-Za-z_]\w*)', re.M)
TOPFUN = re.compile(r'^(?:(?:public|internal|inline)\s+)*(?:fun|val|var|const val)\s+(?:<[^>]*>\s*)?(?:[\w.]+\.)?([A-Za-z_]\w*)', re.M)


def package_of(text):
    m = re.search(r'^\s*package\s+([\w.]+)', text, re.M)
    return m.group(1) if m else ''


def dependents(removed, remaining, texts):
    """Files that name a declaration of a removed file: they cannot compile without it."""
    names, home = {}, {}
    for f in removed:
        t = texts[f]
        pkg = package_of(t)
        decl = (DECL_KT if f.endswith('.kt') else DECL_JAVA).findall(t)
        if f.endswith('.kt'):
            decl += TOPFUN.findall(t)
            facade = os.path.basename(f)[:-3].replace('.', '_')
            decl.append(facade[0].upper() + facade[1:] + 'Kt')
        for n in decl:
            names.setdefault(n, set()).add(pkg)
            home[n] = rel(f)
    out = {}
    for f in remaining:
        t = texts[f]
        pkg = package_of(t)
        tokens = set(re.findall(r'\b[A-Za-z_]\w*\b', t))
        imports = set(re.findall(r'^\s*import\s+([\w.]+)', t, re.M))
        for n in tokens & set(names):
            if pkg in names[n] or any(i.endswith('.' + n) and i[:-len(n) - 1] in names[n] for i in imports) \
                    or any(i.endswith('.*') and i[:-2] in names[n] for i in imports):
                out[f] = 'needs %s (%s, left out)' % (n, home[n])
                break
    return out


def leftout():
    files = all_sources()
    texts = {f: open(f, encoding='utf-8', errors='replace').read() for f in files}
    reasons = {}
    keep = set(files)
    rsrc = r_sources()
    while True:
        with tempfile.TemporaryDirectory() as tmp:
            kt_in = sorted(keep)
            kerr, rc = kotlinc(kt_in + rsrc, tmp)
            bad = {f for f in kerr if f in keep}
            print('kotlinc: %d files, %d with errors' % (len(kt_in), len(bad)), file=sys.stderr)
            if not bad and rc == 0:
                java = sorted(f for f in keep if f.endswith('.java'))
                jerr, jrc = javac(java + [r for r in rsrc], [tmp], os.path.join(tmp, 'j'))
                bad = {f for f in jerr if f in keep}
                print('javac: %d files, %d with errors' % (len(java), len(bad)), file=sys.stderr)
                if not bad and jrc == 0:
                    break
                errs = jerr
            else:
                errs = kerr
                if not bad:
                    print('kotlinc failed without file errors', file=sys.stderr)
                    sys.exit(1)
        for f in bad:
            reasons[f] = errs[f][:3]
        keep -= bad
        frontier = set(bad)
        while frontier:
            dep = dependents(frontier, keep, texts)
            for f in dep:
                reasons[f] = [dep[f]]
            keep -= set(dep)
            frontier = set(dep)
    with open(os.path.join(ROOT, 'build', 'left-out.txt'), 'w') as out:
        out.write('# First-commit files left out of the build (paths under src/main/java/com/zalrebex/zangi/),\n'
                  '# each with what it waits for (its first compiler errors). Made by: python3 build/compile.py leftout\n')
        for f in sorted(reasons, key=rel):
            out.write('%s\t%s\n' % (rel(f), ' | '.join(e.replace('\t', ' ')[:200] for e in reasons[f])))
    print('in the build: %d files; left out: %d' % (len(keep), len(reasons)), file=sys.stderr)


def javacheck(prefixes):
    """Java errors against every Kotlin file that compiles (Kotlin files with errors dropped until the rest is clean)."""
    lock = slot()
    files = all_sources()
    keep = set(files)
    with tempfile.TemporaryDirectory() as tmp:
        while True:
            out = os.path.join(tmp, 'k')
            kerr, rc = kotlinc(sorted(keep) + r_sources(), out)
            bad = {f for f in kerr if f in keep and f.endswith('.kt')}
            print('kotlinc: %d Kotlin files dropped' % len(bad), file=sys.stderr)
            if not bad:
                break
            keep -= bad
        dropped = sorted(rel(f) for f in set(files) - keep)
        print('Kotlin files out: %d' % len(dropped))
        java = [f for f in files if f.endswith('.java')]
        jerr, _ = javac(java + r_sources(), [out], os.path.join(tmp, 'j'))
        want = lambda p: not prefixes or any(rel(p).startswith(x) for x in prefixes)
        for f in sorted(jerr):
            if want(f):
                for e in jerr[f]:
                    print('%s:%s' % (rel(f), e))
    lock.close()


if __name__ == '__main__':
    if sys.argv[1:2] == ['scratch']:
        scratch(sys.argv[2:])
    elif sys.argv[1:2] == ['javacheck']:
        javacheck(sys.argv[2:])
    elif sys.argv[1:2] == ['leftout']:
        leftout()
    else:
        print(__doc__)
