#!/usr/bin/env bash
# Makes target/app-sources: a tree of links to every source under src/main/java except those
# named in build/not-yet-built.txt (one path a line, relative to src/main/java; # starts a comment).
set -euo pipefail
cd "${1:-.}"
out=target/app-sources
rm -rf "$out"
mkdir -p "$out"
skip=$(grep -vE '^[[:space:]]*(#|$)' build/not-yet-built.txt 2>/dev/null | sort -u || true)
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort) \
  | comm -23 - <(echo "$skip") \
  | while read -r f; do
      mkdir -p "$out/$(dirname "$f")"
      ln -s "$PWD/src/main/java/$f" "$out/$f"
    done
