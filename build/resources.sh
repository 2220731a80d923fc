#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R and the resource package with aapt.
# Called by Maven (antrun, generate-sources) with the build directory and framework-res.apk.
set -euo pipefail
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aar-unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar, classes dir
  local aar="$1" out="$unpacked/$(basename "$1" .aar)"
  if [ ! -d "$out" ]; then
    mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    if [ -d "$out/res" ]; then # aapt 1 rejects two forms in AAR values files
      find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    fi
  fi
  for jar in "$out/classes.jar" "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  out="$unpacked/$(basename "$aar" .aar)"
  [ -d "$out/res" ] && res_args+=(-S "$out/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$out/res" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
