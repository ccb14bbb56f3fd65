#!/usr/bin/env python3
# Writes a category list for the assets: the 64-bit FNV-1a hash of each domain (Blocklist.hash),
# sorted as signed numbers and stored big-endian, 8 bytes each.
# Use: tools/hashliste.py src/main/assets/gluecksspiel.bin poker.example roulette.example
import struct, sys

def fnv(domain):
    h = 0xcbf29ce484222325
    for zeichen in domain.lower():
        h = ((h ^ ord(zeichen)) * 0x100000001b3) % 2**64
    return h - 2**64 if h >= 2**63 else h

with open(sys.argv[1], "wb") as f:
    f.write(b"".join(struct.pack(">q", h) for h in sorted(fnv(d) for d in sys.argv[2:])))
