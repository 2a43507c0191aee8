#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin at generate-sources).
# Unpacks the AARs that maven-dependency-plugin copied to target/aar-files, puts their classes on
# the class path (target/classes, target/test-classes), rewrites the few aapt2-only constructs in
# their res/values*, then runs Debian's aapt 1 once over our res/ and the libraries' res/ to make
# target/resources.ap_ and the R classes (target/generated-sources/r).
# Knobs: FRAMEWORK_RES (aapt's -I), MAX_RES_VERSION (default 29), AAPT_FLAGS (extra aapt flags).
set -euo pipefail
cd "${1:-.}"
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAX_RES_VERSION=${MAX_RES_VERSION:-29}

# Puts one jar's classes into a class folder, keeping each library's .kotlin_module under its own
# name and appending service files.
unpack_jar() {
  local jar=$1 out=$2 name=$3 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$jar" -d "$tmp" || [ $? -eq 1 ]
  if [ -d "$tmp/META-INF" ]; then
    for m in "$tmp"/META-INF/*.kotlin_module; do
      [ -e "$m" ] && mv "$m" "$tmp/META-INF/$name-$(basename "$m")"
    done
    if [ -d "$tmp/META-INF/services" ]; then
      mkdir -p "$out/META-INF/services"
      for s in "$tmp"/META-INF/services/*; do cat "$s" >> "$out/META-INF/services/$(basename "$s")"; done
      rm -rf "$tmp/META-INF/services"
    fi
  fi
  cp -a "$tmp/." "$out/"
  rm -rf "$tmp"
}

aar_sig=$(ls -l $T/aar-files/main $T/aar-files/test 2>/dev/null | awk '{print $5, $9}' | md5sum)
if [ "$(cat $T/aars.sig 2>/dev/null)" != "$aar_sig" ]; then
  rm -rf $T/aars $T/classes $T/test-classes $T/generated-sources/r $T/aapt.sig
  mkdir -p $T/aars $T/classes $T/test-classes
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar-files/$scope/*.aar; do
      [ -e "$aar" ] || continue
      name=$(basename "$aar" .aar)
      d=$T/aars/$name
      mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unpack_jar "$d/classes.jar" "$out" "$name"
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unpack_jar "$j" "$out" "$name-$(basename "$j" .jar)"; done
      [ $scope = test ] && rm -rf "$d/res"   # test AARs' resources are not the app's
      if [ -d "$d/res" ]; then
        for v in "$d"/res/values*; do
          [ -d "$v" ] || continue
          for f in "$v"/*.xml; do
            sed -i -E \
              -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
              -e 's#<attr format="[^"]*" name="(android:[^"]*)"[[:space:]]*/>#<attr name="\1"/>#g' \
              -e 's#<attr name="(android:[^"]*)" format="[^"]*"[[:space:]]*/>#<attr name="\1"/>#g' \
              -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
              "$f"
          done
        done
        if [ -f "$d/R.txt" ]; then
          mkdir -p "$d/res/values"
          declared=$(cat "$d"/res/values*/*.xml 2>/dev/null | grep -oE '<item type="id" name="[^"]*"|<item name="[^"]*" type="id"' | grep -oE 'name="[^"]*"' | sed -E 's/name="(.*)"/\1/' | sort -u || true)
          { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
            awk '$1=="int" && $2=="id" {print $3}' "$d/R.txt" | sort -u | comm -23 - <(echo "$declared") \
              | sed 's#.*#  <item type="id" name="&"/>#'
            echo '</resources>'; } > "$d/res/values/zz_aapt1_ids.xml"
        fi
      fi
    done
  done
  echo "$aar_sig" > $T/aars.sig
fi

# aapt, when its inputs changed
in_sig=$( { echo "$aar_sig"; echo "$FRAMEWORK_RES $MAX_RES_VERSION ${AAPT_FLAGS:-}";
  find src/main/res src/main/AndroidManifest.xml $(ls -d src/main/assets 2>/dev/null) -type f | sort | xargs md5sum; } | md5sum)
if [ "$(cat $T/aapt.sig 2>/dev/null)" != "$in_sig" ] || [ ! -f $T/resources.ap_ ]; then
  res_args=(-S src/main/res)
  asset_args=()
  [ -d src/main/assets ] && asset_args+=(-A src/main/assets)
  packages=()
  for d in $T/aars/*/; do
    d=${d%/}
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")
    if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
      packages+=("$(grep -oE 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed -E 's/package="(.*)"/\1/')")
    fi
  done
  extra=$(printf '%s\n' "${packages[@]}" | grep -v '^app\.quanonex\.church$' | sort -u | paste -sd: -)
  rm -rf $T/generated-sources/r
  mkdir -p $T/generated-sources/r
  # shellcheck disable=SC2086
  aapt package -f -m --auto-add-overlay --no-version-vectors ${AAPT_FLAGS:-} \
    --max-res-version "$MAX_RES_VERSION" \
    -M src/main/AndroidManifest.xml \
    "${res_args[@]}" "${asset_args[@]}" \
    -I "$FRAMEWORK_RES" \
    --extra-packages "$extra" \
    -J $T/generated-sources/r \
    --output-text-symbols $T \
    -F $T/resources.ap_
  # aapt writes every resource into every R with a comment each; the comments only slow javac.
  find $T/generated-sources/r -name R.java -exec perl -0777 -pi -e 's#/\*.*?\*/\n?##gs' {} +
  echo "$in_sig" > $T/aapt.sig
fi
