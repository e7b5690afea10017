#!/usr/bin/env python3
"""Links src/main/res with aapt2 into target/hami.apk, giving every resource the id that
src/main/java/ae/prirato/hami/R.java holds, and fails on any name or id the two disagree on.
Run from the project's root (Maven does it before compiling)."""
import os, re, subprocess, sys

PKG = "ae.prirato.hami"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def ids(java):
    """{(type, name): id} of an R.java's int fields."""
    out = {}
    for t, body in re.findall(r"class (\w+)\s*\{(?=([^{}]*))", java):
        for n, v in re.findall(r"(\w+)\s*=\s*(0x[0-9a-fA-F]+)", body):
            out[(t, n)] = int(v, 16)
    return out


def main():
    want = ids(open("src/main/java/ae/prirato/hami/R.java").read())
    os.makedirs("target/aapt-gen", exist_ok=True)
    with open("target/stable-ids.txt", "w") as f:
        for (t, n), v in sorted(want.items(), key=lambda e: e[1]):
            f.write(f"{PKG}:{t}/{n.replace('_', '.') if t == 'style' else n} = 0x{v:08x}\n")
    for cmd in (["aapt2", "compile", "--dir", "src/main/res", "-o", "target/res.zip"],
                ["aapt2", "link", "-I", FRAMEWORK, "--manifest", "src/main/AndroidManifest.xml",
                 "-A", "src/main/assets", "--stable-ids", "target/stable-ids.txt",
                 "--java", "target/aapt-gen", "-o", "target/hami.apk", "target/res.zip"]):
        if subprocess.run(cmd).returncode:
            return 1
    got = ids(open(f"target/aapt-gen/{PKG.replace('.', '/')}/R.java").read())
    h = lambda d, k: f"0x{d[k]:08x}" if k in d else "missing"
    bad = [f"{t}/{n}: R.java {h(want, (t, n))}, resources {h(got, (t, n))}"
           for t, n in sorted(want.keys() | got.keys()) if want.get((t, n)) != got.get((t, n))]
    for b in bad:
        print("res.py: " + b, file=sys.stderr)
    return 1 if bad else 0


if __name__ == "__main__":
    sys.exit(main())
