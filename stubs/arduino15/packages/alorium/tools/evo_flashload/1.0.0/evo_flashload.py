#!/usr/bin/env python3
# Stand-in for the flash tool: no board is attached here, so it reads the image and says what it would flash.
import argparse, os, sys
parser = argparse.ArgumentParser()
for option in ("--device", "--inputfile", "--bossac", "--sketch"):
    parser.add_argument(option)
args = parser.parse_args()
for path in (args.inputfile, args.bossac):
    if not os.path.isfile(path):
        sys.exit("not found: %s" % path)
size = len(open(args.inputfile, "rb").read())
print("%s: %d bytes to %s with %s" % (os.path.basename(args.inputfile), size, args.device, args.bossac))
