#!/usr/bin/env bash
# Makes R.java (the app's and each AAR's package) and target/resources.ap_ for Robolectric with Debian's aapt.
# Usage: tools/android-res.sh <project.basedir> <project.build.directory> <java.home>
set -euo pipefail
base=$1; target=$2
jar=$3/bin/jar; [ -x "$jar" ] || jar=jar
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$fw" ]; then
  echo "android-res.sh: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
res=(-S "$base/src/main/res")
pkgs=()
for f in "$target"/aar-files/*/*.aar; do
  case $(basename "$(dirname "$f")") in
    compile|runtime) d=$target/aar/$(basename "$f" .aar) ;;
    *) d=$target/aar-test/$(basename "$f" .aar) ;;
  esac
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && "$jar" xf "$f")
  [ "${d#$target/aar/}" != "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')")
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
