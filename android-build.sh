#!/usr/bin/env bash
# Android part of the Maven build (exec-maven-plugin, generate-sources), after maven-dependency-plugin
# copied the AARs to target/aars/{main,test}: R.java and resources.ap_ by aapt, AAR classes, and the
# file that tells Robolectric where the manifest and resources are.
#   $1 = project basedir, $2 = project.build.directory
set -euo pipefail
BASE=$1; OUT=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# unzip each copied AAR into a folder of its own
for f in "$OUT"/aars/*/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  # aapt v1 does not know aapt2's short <id name="x"/> form
  if [ -d "$d/res" ]; then
    { grep -rlZ '<id ' "$d/res" --include='*.xml' || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
  fi
done

# AAR classes: main-scope ones into target/classes, test-scope ones into target/test-classes
extract() {  # $1 = aar dir root, $2 = class output dir
  mkdir -p "$2"
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  find "$2" -name module-info.class -delete
}
extract "$OUT/aars/main" "$OUT/classes"
extract "$OUT/aars/test" "$OUT/test-classes"

# Library res dirs (overlays) and the packages that need an R class (non-empty R.txt)
RES_ARGS=(-S "$RES"); PKGS=()
for d in "$OUT"/aars/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then RES_ARGS+=(-S "${d}res"); fi
  if [ -s "${d}R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

GEN=$OUT/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
ASSET_ARGS=(); [ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" -J "$GEN" -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null

# Tell Robolectric (DefaultManifestFactory) where manifest + binary resources are
CFG=$OUT/test-classes/com/android/tools
mkdir -p "$CFG"
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$CFG/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
P
echo "aapt: ${#PKGS[@]} extra R packages, $(( (${#RES_ARGS[@]}/2) - 1 )) library res dirs"
