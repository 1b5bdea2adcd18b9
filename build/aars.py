#!/usr/bin/env python3
"""Puts the classes of the outside AARs on the class path and writes their R classes.

aars.py AAR_DIR TARGET_DIR
- each AAR_DIR/*.aar: its classes.jar (and libs/*.jar) is unpacked into TARGET_DIR/classes, and an R class
  for its package is written from its R.txt into TARGET_DIR/generated-sources/aar-r, one id per
  (type, name) across all AARs, as an app build would give them;
- each AAR_DIR/test/*.aar: its classes.jar is written as AAR_DIR/test/<artifact>.jar (test class path).
"""
import io
import os
import re
import sys
import zipfile

aar_dir, target = sys.argv[1], sys.argv[2]
classes = os.path.join(target, 'classes')
r_out = os.path.join(target, 'generated-sources', 'aar-r')
ids = {}
types = {}


def value(kind, name):
    key = (kind, name)
    if key not in ids:
        t = types.setdefault(kind, len(types) + 1)
        ids[key] = 0x7e000000 | (t << 16) | sum(1 for k in ids if k[0] == kind)
    return ids[key]


def write_r(package, rtxt):
    blocks = {}
    for line in rtxt.splitlines():
        m = re.match(r'int(\[\])? (\w+) (\w+) (.*)$', line.strip())
        if not m:
            continue
        array, kind, name, rest = m.groups()
        if array:
            items = [x.strip() for x in rest.strip('{} ').split(',') if x.strip()]
            decl = 'public static final int[] %s = { %s };' % (name, ', '.join(items))
        elif kind == 'styleable':
            decl = 'public static final int %s = %s;' % (name, rest)
        else:
            decl = 'public static final int %s = 0x%08x;' % (name, value(kind, name))
        blocks.setdefault(kind, []).append(decl)
    path = os.path.join(r_out, *package.split('.'))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for kind, decls in sorted(blocks.items()):
            f.write('  public static final class %s {\n' % kind)
            for d in decls:
                f.write('    %s\n' % d)
            f.write('  }\n')
        f.write('}\n')


def unpack(jar_bytes, dest):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for entry in jar.namelist():
            if entry.endswith('.class') and not entry.startswith('META-INF/'):
                out = os.path.join(dest, entry)
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, 'wb') as f:
                    f.write(jar.read(entry))


for name in sorted(os.listdir(aar_dir)):
    if not name.endswith('.aar'):
        continue
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        entries = aar.namelist()
        if 'classes.jar' in entries:
            unpack(aar.read('classes.jar'), classes)
        for entry in entries:
            if entry.startswith('libs/') and entry.endswith('.jar'):
                unpack(aar.read(entry), classes)
        manifest = aar.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if 'R.txt' in entries:
            rtxt = aar.read('R.txt').decode('utf-8')
            if rtxt.strip():
                write_r(package, rtxt)

test_dir = os.path.join(aar_dir, 'test')
if os.path.isdir(test_dir):
    for name in sorted(os.listdir(test_dir)):
        if name.endswith('.aar'):
            with zipfile.ZipFile(os.path.join(test_dir, name)) as aar:
                jar = re.sub(r'-[\d.]+\.aar$', '.jar', name)
                with open(os.path.join(test_dir, jar), 'wb') as f:
                    f.write(aar.read('classes.jar'))
