#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource defined in the app's or the
libraries' res/ that the committed R.java names, to R.java's id."""
import os, re, sys, glob
root = sys.argv[1] if len(sys.argv) > 1 else '.'
rjava = open(os.path.join(root, 'src/main/java/com/welrimex/joymainvision/R.java'), encoding='utf-8').read()
ids = {}
for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    t = m.group(1)
    if t == 'styleable':
        continue
    for n, v in re.findall(r'int (\w+)=(0x[0-9a-f]+);', m.group(2)):
        ids[(t, n)] = v
resdirs = [os.path.join(root, 'src/main/res')] + glob.glob(os.path.join(root, 'target/libs/*/res'))
defined = {}  # (type, Rname) -> real name
layout_ids = set()
for rd in resdirs:
    for d in os.listdir(rd):
        base = d.split('-')[0]
        for f in os.listdir(os.path.join(rd, d)):
            p = os.path.join(rd, d, f)
            txt = open(p, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
            if base != 'values':
                name = f.split('.')[0]
                defined[(base, name)] = name
                for i in re.findall(r'@\+id/(\w+)', txt):
                    layout_ids.add(i)
                continue
            for tag, name in re.findall(r'<(string|color|dimen|style|attr|array|string-array|integer-array|bool|integer)\s+name="([\w.]+)"', txt):
                t = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                if t == 'attr' and name.startswith('android'):
                    continue
                defined[(t, name.replace('.', '_'))] = name
            for name in re.findall(r'<(?:enum|flag)\s+name="(\w+)"', txt):
                defined[('id', name)] = name
            for t, name in re.findall(r'<item\s+type="(\w+)"\s+name="(\w+)"', txt) + re.findall(r'<item\s+name="(\w+)"\s+type="(\w+)"', txt)[::-1]:
                defined[(t, name)] = name
out = ['<?xml version="1.0" encoding="utf-8"?>',
       '<!-- Written by tools/pin_ids.py: pins each shipped resource to the id the committed R.java gives it. -->', '<resources>']
for i in sorted(layout_ids):
    if ('id', i) in ids:
        out.append('    <item type="id" name="%s" />' % i)
        defined[('id', i)] = i
for (t, n), real in sorted(defined.items()):
    if (t, n) in ids and t != 'public':
        out.append('    <public type="%s" name="%s" id="%s" />' % (t, real, ids[(t, n)]))
out.append('</resources>')
open(os.path.join(root, 'src/main/res/values/public.xml'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')
