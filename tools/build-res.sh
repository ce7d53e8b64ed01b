#!/usr/bin/env bash
# Called by the pom at generate-sources: unpacks each AAR and apklib that Maven copied to $1,
# puts every classes.jar into the classes folder $2, and runs aapt over src/main/res and every
# AAR's res (and src/main/assets), generating the R classes into $3 and the resource APK $4 that
# Robolectric reads.
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
mkdir -p "$classes" "$gen" "$aars/unpacked"
res=() pkgs=()
for a in "$aars"/*.aar "$aars"/*.apklib; do
  d="$aars/unpacked/$(basename "$a")"
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "lanvivel.commons:${pkgs[*]}")
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" --extra-packages "$extra"
