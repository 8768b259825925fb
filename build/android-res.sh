#!/bin/bash
# Usage: android-res.sh <target dir> <app package> <API base URL>
# Expects the .aar files copied by maven-dependency-plugin into <target>/aar/.
# 1) puts every AAR's classes.jar (and libs/*.jar) into <target>/classes so kotlinc/javac/surefire see them
# 2) runs aapt v1 over app + library res, generating R.java for the app and every library package
set -euo pipefail
T=$1; PKG=$2; API=$3
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r"
S_ARGS=(); EXTRA=()
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  # aapt v1 does not know <id name=".."/> (aapt2 syntax), nor a format on an android: attr inside declare-styleable
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' \
      -e 's#<attr name="android:\([^"]*\)" format="[^"]*"#<attr name="android:\1"#g' {} +
  # aapt v1 wants an id declared before "@id/x" points at it: let every layout declare what it uses
  [ -d "$d/res" ] && find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
done
for d in "$T"/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    # keep META-INF/*.kotlin_module: without it kotlinc cannot find top-level functions of Kotlin AARs (koin-android)
    [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$T/classes" 2> >(grep -v 'excluded filename not matched' >&2)
  done
  [ -d "$d"res ] && S_ARGS+=(-S "${d}res")
  if [ -s "$d"R.txt ] || [ -d "$d"res ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
    [ -n "$p" ] && EXTRA+=("$p")
  fi
done
extra=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${S_ARGS[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I "$FW" --extra-packages "$extra" --custom-package "$PKG" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cp src/main/AndroidManifest.xml "$T/AndroidManifest.xml"
# BuildConfig, as the Android build would make it
d="$T/generated-sources/r/${PKG//.//}"; mkdir -p "$d"
cat > "$d/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$PKG";
  public static final String API_BASE_URL = "$API";
}
JAVA
