#!/usr/bin/env python3
"""Copies src/main/res to target/res and adds values/public.xml (and ids.xml) that pin every
resource defined there to the id that the given R.java files name, so numeric ids keep their values."""
import os, re, shutil, sys
R = ['src/main/java/androidx/recyclerview/R.java', 'src/main/java/com/tellelio/appliedballistics/R.java', 'src/main/java/com/telradex/common/R.java']
ids = {}
for p in R:
    cls = None
    for line in open(p):
        m = re.search(r'class (\w+)', line)
        if m:
            cls = m.group(1)
            continue
        m = re.search(r'int (\w+)\s*=\s*(\d+)', line)
        if m:
            ids[(cls, m.group(1))] = int(m.group(2))
src, out = 'src/main/res', 'target/res'
shutil.rmtree(out, ignore_errors=True)
shutil.copytree(src, out)
defined, layout_ids = set(), set()
for d in sorted(os.listdir(out)):
    typ = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(out, d))):
        path = os.path.join(out, d, f)
        text = open(path, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
        if typ == 'values':
            for m in re.finditer(r'<(string|color|dimen|style|array|string-array|integer-array|item|bool|integer|plurals)\s+([^>]*?)name="([^"]+)"', text):
                tag, attrs, name = m.groups()
                t = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                if tag == 'item':
                    tm = re.search(r'type="(\w+)"', attrs)
                    if not tm:
                        continue
                    t = tm.group(1)
                defined.add((t, name.replace('.', '_')))
        else:
            defined.add((typ, f.split('.')[0]))
            for m in re.finditer(r'@\+id/(\w+)', text):
                layout_ids.add(m.group(1))
pub, idx = [], []
for name in sorted(layout_ids):
    if ('id', name) in ids and ('id', name) not in defined:
        idx.append(f'  <item type="id" name="{name}"/>')
        defined.add(('id', name))
for t, name in sorted(defined):
    if (t, name) in ids:
        # style names keep their dots in resources: recover them from the file
        pub.append(f'  <public type="{t}" name="{name}" id="0x{ids[(t, name)]:08x}"/>')
styles = {}
for d in os.listdir(out):
    if d.startswith('values'):
        for f in os.listdir(os.path.join(out, d)):
            for m in re.finditer(r'<style\s+name="([^"]+)"', open(os.path.join(out, d, f)).read()):
                styles[m.group(1).replace('.', '_')] = m.group(1)
pub = [re.sub(r'type="style" name="(\w+)"', lambda m: f'type="style" name="{styles.get(m.group(1), m.group(1))}"', l) for l in pub]
with open(os.path.join(out, 'values', 'public.xml'), 'w') as fh:
    fh.write('<resources>\n' + '\n'.join(idx + pub) + '\n</resources>\n')
