#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource the res folders define to its id in R.java;
and values/ids.xml, declaring the ids that layouts and menus create with @+id (legacy aapt checks public.xml first).

Run from the project's root after adding resources: python3 tools/pin_ids.py [extra res dirs...]
"""
import glob, os, re, sys
import xml.etree.ElementTree as ET

R_JAVA = 'src/main/java/com/garlalix/android/lib/R.java'
OUT = 'src/main/res/values/public.xml'
ANDROID = '{http://schemas.android.com/apk/res/android}'

ids, cls = {}, None
for line in open(R_JAVA):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        cls = m.group(1)
    m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
    if m and cls != 'styleable':
        ids[(cls, m.group(1))] = int(m.group(2))

defined = set()
plus_ids = set()
value_ids = set()
for res in ['src/main/res'] + sys.argv[1:]:
    for d in glob.glob(os.path.join(res, '*')):
        kind = os.path.basename(d).split('-')[0]
        for f in glob.glob(os.path.join(d, '*')):
            if f.endswith('public.xml') or f.endswith('values/ids.xml'):
                continue
            if kind != 'values':
                defined.add((kind, os.path.basename(f).split('.')[0]))
            if f.endswith('.xml'):
                root = ET.parse(f).getroot()
                for el in root.iter():
                    for v in el.attrib.values():
                        if v.startswith('@+id/'):
                            defined.add(('id', v[5:]))
                            plus_ids.add(v[5:])
                if kind == 'values':
                    for el in root.iter():
                        name = el.get('name')
                        if not name or el is root:
                            continue
                        tag = el.tag
                        if tag == 'item' and el.get('type'):
                            tag = el.get('type')
                        elif tag in ('string-array', 'integer-array', 'array'):
                            tag = 'array'
                        elif tag == 'declare-styleable' or tag in ('enum', 'flag'):
                            continue
                        defined.add((tag, name))
                        if tag == 'id':
                            value_ids.add(name)

lines = ['<?xml version="1.0" encoding="utf-8"?>',
         '<!-- Written by tools/pin_ids.py: each resource keeps the id R.java gives it. -->', '<resources>']
for kind, name in sorted(defined, key=lambda k: ids.get(k, 0)):
    if (kind, name) in ids:
        lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, ids[(kind, name)]))
lines.append('</resources>')
open(OUT, 'w').write('\n'.join(lines) + '\n')
ids_xml = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/pin_ids.py. -->', '<resources>']
ids_xml += ['    <item type="id" name="%s"/>' % n for n in sorted(plus_ids - value_ids)]
open('src/main/res/values/ids.xml', 'w').write('\n'.join(ids_xml + ['</resources>']) + '\n')
missing = sorted(k for k in defined if k not in ids and k[0] != 'id')
if missing:
    print('not in R.java (left unpinned):', missing)
