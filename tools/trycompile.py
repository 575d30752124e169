#!/usr/bin/env python3
"""Compile the source set outside Maven and report which files fail, to keep build/excluded-sources.txt true.

usage: python3 tools/trycompile.py [--out DIR] [--all] [--fix] [--only PATH ...]
  (run `mvn -B -q generate-sources` once first: it fills target/aar/classes and target/cp.txt)
  --out DIR  private work folder (default /tmp/trycompile); several copies can run side by side
  --all      start from every file under src/main/java instead of the list's complement
  --fix      repeat, dropping each failing file, until the rest compiles; then rewrite the list
  --only     with --fix: only these files (paths relative to src/main/java) may come off the list
  --report   drop failing Kotlin files until Kotlin compiles, then run javac once over every Java
             file; DIR/blockers.txt counts the files that each missing symbol stops
  --keep-going  without --fix: drop only files that crash kotlinc, and run javac even when Kotlin has errors
               (Java files that use Kotlin classes then show those as missing)
Errors go to DIR/errors.txt (file<TAB>message), one compile's worth."""
import argparse, os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src/main/java')
LIST = os.path.join(ROOT, 'build/excluded-sources.txt')

ap = argparse.ArgumentParser()
ap.add_argument('--out', default='/tmp/trycompile')
ap.add_argument('--all', action='store_true')
ap.add_argument('--fix', action='store_true')
ap.add_argument('--only', nargs='*')
ap.add_argument('--keep-going', action='store_true')
ap.add_argument('--report', action='store_true')
opts = ap.parse_args()
OUT = os.path.abspath(opts.out)
os.makedirs(OUT, exist_ok=True)


def read_list():
    if not os.path.exists(LIST):
        return set()
    return {l.strip() for l in open(LIST) if l.strip() and not l.startswith('#')}


def all_sources():
    out = []
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if f.endswith('.java') or f.endswith('.kt'):
                out.append(os.path.relpath(os.path.join(d, f), SRC))
    return sorted(out)


def kotlinc_cp():
    cache = os.path.join(OUT, 'kotlinc-cp.txt')
    if not os.path.exists(cache):
        ver = re.search(r'<kotlin.version>([^<]+)<', open(os.path.join(ROOT, 'pom.xml')).read()).group(1)
        d = os.path.join(OUT, 'kc')
        os.makedirs(d, exist_ok=True)
        deps = ''.join('<dependency><groupId>org.jetbrains.kotlin</groupId><artifactId>%s</artifactId><version>%s</version></dependency>' % (a, ver)
                       for a in ('kotlin-compiler-embeddable', 'kotlin-serialization-compiler-plugin-embeddable', 'kotlin-parcelize-compiler'))
        open(os.path.join(d, 'pom.xml'), 'w').write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
                                                   '<artifactId>kc</artifactId><version>1</version><dependencies>%s</dependencies></project>' % deps)
        subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), 'dependency:build-classpath', '-Dmdep.outputFile=' + cache], check=True)
    return open(cache).read().strip().split(':')


def stage(files):
    st = os.path.join(OUT, 'src')
    shutil.rmtree(st, ignore_errors=True)
    for f in files:
        dst = os.path.join(st, f)
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        os.link(os.path.join(SRC, f), dst) if os.stat(SRC).st_dev == os.stat(OUT).st_dev else shutil.copy(os.path.join(SRC, f), dst)
    return st


def rel(path, st):
    path = path.replace('file://', '')
    return os.path.relpath(path, st) if path.startswith(st) else None


def run_kotlin(st, files, libcp):
    kout = os.path.join(OUT, 'kout')
    shutil.rmtree(kout, ignore_errors=True)
    if not any(f.endswith('.kt') for f in files):
        os.makedirs(kout)
        return {}, kout
    kcp = kotlinc_cp()
    plugins = [j for j in kcp if 'serialization-compiler-plugin' in j or 'parcelize-compiler' in j]
    args = ['java', '-Xmx6g', '-Xss8m', '-cp', ':'.join(kcp), 'org.jetbrains.kotlin.cli.jvm.K2JVMCompiler',
            '-jvm-target', '17', '-no-stdlib', '-no-reflect', '-module-name', 'atws', '-nowarn',
            '-Xnullability-annotations=@android.annotation:warn'] + ['-Xplugin=' + p for p in plugins] + ['-cp', libcp, '-d', kout, st]
    r = subprocess.run(args, capture_output=True, text=True)
    open(os.path.join(OUT, 'kotlinc.log'), 'w').write(r.stdout + r.stderr)
    errs = {}
    for line in (r.stdout + r.stderr).splitlines():
        m = (re.match(r'^e: (file://)?(/[^:]+\.(?:kt|java)):(\d+):(\d+) (.*)', line)
             or re.match(r'^()(/[^:]+\.(?:kt|java)):(\d+):(\d+): error: (.*)', line))
        if m:
            f = rel(m.group(2), st)
            if f:
                errs.setdefault(f, []).append(m.group(3) + ': ' + m.group(5))
        elif re.search(r'While analysing (/[^:]+):', line):
            f = rel(re.search(r'While analysing (/[^:]+):', line).group(1), st)
            errs.setdefault(f or '<kotlinc>', []).append('compiler crash: ' + line[-300:])
        elif line.startswith('e: ') or line.startswith('exception:') or line.startswith('error:'):
            errs.setdefault('<kotlinc>', []).append(line)
    return errs, kout


def run_javac(st, files, libcp, kout):
    jout = os.path.join(OUT, 'jout')
    shutil.rmtree(jout, ignore_errors=True)
    os.makedirs(jout)
    java = [os.path.join(st, f) for f in files if f.endswith('.java')]
    if not java:
        return {}
    argf = os.path.join(OUT, 'javac-args.txt')
    open(argf, 'w').write('\n'.join(java))
    r = subprocess.run(['javac', '-J-Xmx8g', '-nowarn', '-encoding', 'UTF-8', '--release', '17'] + lombok_proc(libcp) + ['-Xmaxerrs', '1000000',
                        '-cp', kout + ':' + libcp, '-d', jout, '@' + argf], capture_output=True, text=True)
    open(os.path.join(OUT, 'javac.log'), 'w').write(r.stderr)
    errs = {}
    last = None
    for line in r.stderr.splitlines():
        m = re.match(r'^(/[^:]+\.java):(\d+): error: (.*)', line)
        if m:
            f = rel(m.group(1), st)
            last = None
            if f:
                errs.setdefault(f, []).append(m.group(2) + ': ' + m.group(3))
                last = f
        elif last and re.match(r'^\s+symbol:\s', line):
            errs[last][-1] += ' [' + line.strip() + ']'
    if r.returncode != 0 and not errs:
        errs['<javac>'] = [r.stderr[-2000:]]
    return errs


def lombok_proc(libcp):
    # javac runs only Lombok's annotation processor (the code's @SneakyThrows); none without it
    jars = [j for j in libcp.split(':') if '/lombok-' in j]
    return ['-processorpath', jars[0]] if jars else ['-proc:none']


def write_errors(errs):
    with open(os.path.join(OUT, 'errors.txt'), 'w') as o:
        for f in sorted(errs):
            for e in errs[f]:
                o.write('%s\t%s\n' % (f, e))


excluded = read_list()
every = all_sources()
files = every if opts.all else [f for f in every if f not in excluded]
if opts.only is not None:
    files = sorted(set(f for f in every if f not in excluded) | set(opts.only))
libcp = ':'.join([os.path.join(ROOT, 'target/aar/classes')] + open(os.path.join(ROOT, 'target/cp.txt')).read().strip().split(':'))

rounds = 0
while True:
    rounds += 1
    st = stage(files)
    kerrs, kout = run_kotlin(st, files, libcp)
    crashed = {f for f, es in kerrs.items() if any(e.startswith('compiler crash') for e in es)}
    if opts.keep_going and crashed:
        print('kotlinc crashed on %s; again without' % ', '.join(sorted(crashed)), flush=True)
        files = [f for f in files if f not in crashed]
        continue
    if opts.report and kerrs:
        bad_kt = {f for f in kerrs if not f.startswith('<')}
        print('report: dropping %d failing Kotlin files' % len(bad_kt), flush=True)
        dropped_kt = globals().setdefault('dropped_kt', {})
        dropped_kt.update({f: kerrs[f] for f in bad_kt})
        files = [f for f in files if f not in bad_kt]
        continue
    errs = dict(kerrs)
    if opts.report:
        errs = dict(globals().get('dropped_kt', {}))
        jerrs = run_javac(st, files, libcp, kout)
        errs.update(jerrs)
        write_errors(errs)
        blockers = {}
        for f, es in jerrs.items():
            for e in es:
                m = re.search(r'\[symbol:\s+(.*?)\]', e) or re.search(r'package (\S+) does not exist', e)
                if m:
                    blockers.setdefault(m.group(1), set()).add(f)
        with open(os.path.join(OUT, 'blockers.txt'), 'w') as o:
            for sym, fs in sorted(blockers.items(), key=lambda kv: -len(kv[1])):
                o.write('%d\t%s\t%s\n' % (len(fs), sym, ' '.join(sorted(fs)[:5])))
        print('report: %d Kotlin files dropped, javac errors in %d files; see %s/blockers.txt' % (
            len(globals().get('dropped_kt', {})), len(jerrs), OUT))
        break
    if not kerrs or opts.keep_going:
        errs.update(run_javac(st, files, libcp, kout))
    write_errors(errs)
    bad = {f for f in errs if not f.startswith('<')}
    print('round %d: %d files, kotlin errors in %d files, javac errors in %d files' % (
        rounds, len(files), len(kerrs), 0 if kerrs else len(bad)), flush=True)
    if any(f.startswith('<') for f in errs):
        print('\n'.join(errs.get('<kotlinc>', []) + errs.get('<javac>', []))[:3000])
    if not opts.fix or not errs:
        break
    if not bad:
        sys.exit('compiler failed without file errors; see %s/errors.txt' % OUT)
    files = [f for f in files if f not in bad]

if opts.fix and not errs:
    keep = set(files)
    new = sorted(f for f in every if f not in keep)
    open(LIST, 'w').write(''.join(f + '\n' for f in new))
    print('build/excluded-sources.txt: %d files' % len(new))
sys.exit(1 if errs else 0)
