#!/usr/bin/env bash
# Unpacks the AARs Maven resolved (classes into target/classes) and has aapt make R and resources.ap_.
set -euo pipefail
AAR_LIST=${1:-target/android/aars.txt}
OUT=target/android
GEN=target/generated-sources/r
CLASSES=target/classes
MANIFEST=src/main/AndroidManifest.xml
RES=src/main/res
ASSETS=src/main/assets
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$OUT/aar" "$GEN"; mkdir -p "$OUT/aar" "$GEN" "$CLASSES"
res_args=(); pkgs=(); n=0
mapfile -t aars < <(tr ':' '\n' < "$AAR_LIST")
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  n=$((n+1)); d="$OUT/aar/$n-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$CLASSES"
  done
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
asset_args=(); [ -d "$ASSETS" ] && asset_args=(-A "$ASSETS")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$RES" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
echo "android-res: ${#aars[@]} AARs, R for $extra"
