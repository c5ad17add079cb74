#!/usr/bin/env python3
"""Pins the resource type ids of an aapt package to those of R.java.

Debian's aapt always makes attr the first type (0x7f01) and numbers the others as it meets them,
while R.java was written with color at 0x7f01. This renumbers the types of the package's
resources.arsc (its type string pool and the id of each type chunk) and every reference to the
app's own resources in the table and in the compiled XML files, leaving entry ids as they are.
Usage: pin-ids.py PACKAGE.ap_ R.java
"""
import re, struct, sys, zipfile

ap, rjava = sys.argv[1], sys.argv[2]

# type name -> wanted type id, from "class color {" ... "int accent = 0x7f010000;"
wanted, kind = {}, None
for line in open(rjava, encoding="utf-8"):
    m = re.search(r"class (\w+)", line)
    if m: kind = m.group(1)
    m = re.search(r"int \w+\s*=\s*0x7f([0-9a-fA-F]{2})", line)
    if m: wanted[kind] = int(m.group(1), 16)

def pool_strings(buf, at):
    count, _, flags, start = struct.unpack_from("<IIII", buf, at + 8)
    out = []
    for i in range(count):
        p = at + start + struct.unpack_from("<I", buf, at + 28 + 4 * i)[0]
        if flags & 0x100:                      # UTF-8: char count, byte count, bytes
            p += 2 if buf[p] & 0x80 else 1
            n = buf[p] & 0x7f
            if buf[p] & 0x80: n = (n << 8) | buf[p + 1]; p += 1
            out.append(buf[p + 1:p + 1 + n].decode("utf-8"))
        else:                                  # UTF-16: char count, chars
            n = struct.unpack_from("<H", buf, p)[0]
            out.append(buf[p + 2:p + 2 + 2 * n].decode("utf-16-le"))
    return out

def pool_chunk(strings):
    data, offsets = b"", []
    for s in strings:
        offsets.append(len(data))
        data += struct.pack("<H", len(s)) + s.encode("utf-16-le") + b"\0\0"
    data += b"\0" * (-len(data) % 4)
    start = 28 + 4 * len(strings)
    return struct.pack("<HHIIIIII", 1, 28, start + len(data), len(strings), 0, 0, start, 0) \
        + b"".join(struct.pack("<I", o) for o in offsets) + data

def remap_refs(buf, new_of):
    # Res_value of a reference: size 8, res0 0, dataType 1, then 0x7fTTEEEE little-endian.
    def swap(m):
        b = bytearray(m.group(0))
        b[6] = new_of.get(b[6], b[6])
        return bytes(b)
    return re.sub(rb"\x08\x00\x00\x01..[\x00-\xff]\x7f", swap, buf, flags=re.S)

arsc_name = "resources.arsc"
with zipfile.ZipFile(ap) as z:
    infos = z.infolist()
    files = {i.filename: z.read(i.filename) for i in infos}

arsc = files[arsc_name]
pos = struct.unpack_from("<H", arsc, 2)[0]
out = arsc[:pos]
new_of = {}
while pos < len(arsc):
    ctype, hsize, size = struct.unpack_from("<HHI", arsc, pos)
    chunk = arsc[pos:pos + size]
    if ctype == 0x0200:                        # the package
        type_at, _, key_at = struct.unpack_from("<III", chunk, 268)
        names = pool_strings(chunk, type_at)
        free = [i for i in range(1, len(names) + 1) if i not in wanted.values()]
        for old, name in enumerate(names, 1):
            new_of[old] = wanted[name] if name in wanted else free.pop(0)
        order = sorted(names, key=lambda n: new_of[names.index(n) + 1])
        types = pool_chunk(order)
        keys_and_rest = bytearray(chunk[key_at:])
        p = struct.unpack_from("<I", keys_and_rest, 4)[0]   # past the key string pool
        while p < len(keys_and_rest):
            t, _, s = struct.unpack_from("<HHI", keys_and_rest, p)
            if t in (0x0201, 0x0202):          # a type or type spec: its id byte
                keys_and_rest[p + 8] = new_of[keys_and_rest[p + 8]]
            p += s
        header = bytearray(chunk[:hsize])
        struct.pack_into("<III", header, 268, hsize, len(order), hsize + len(types))
        body = header + types + remap_refs(bytes(keys_and_rest), new_of)
        struct.pack_into("<I", body, 4, len(body))
        chunk = bytes(body)
    out += chunk
    pos += size
out = bytearray(out)
struct.pack_into("<I", out, 4, len(out))
files[arsc_name] = bytes(out)
for name in files:
    if name.endswith(".xml"):
        files[name] = remap_refs(files[name], new_of)

with zipfile.ZipFile(ap, "w") as z:
    for i in infos:
        z.writestr(i, files[i.filename])
