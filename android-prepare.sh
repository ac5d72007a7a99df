#!/usr/bin/env bash
# The Android steps that plain Maven can't do, run by exec-maven-plugin in generate-sources:
#  1. unpack the classes of the AARs that maven-dependency-plugin copied
#     (target/aar/main -> target/classes, target/aar/test -> target/test-classes);
#  2. write target/AndroidManifest.xml: src/main/AndroidManifest.xml with the package
#     attribute and ${applicationId} filled in (what Gradle's manifest merger does for these);
#  3. link the app's and the AARs' resources with aapt (v1): R classes for the app and for
#     every library package that has resources, plus the resources APK target/resources.ap_;
#  4. compile the R classes into target/classes;
#  5. write com/android/tools/test_config.properties, which Robolectric reads to find the
#     manifest and the resources APK (binary resources mode);
#  6. write and compile BuildConfig with SUPABASE_URL and SUPABASE_ANON_KEY from local.properties
#     (supabase.url, supabase.anonKey), else the defaults given.
# Usage: android-prepare.sh <basedir> <android-all jar for aapt -I> <package> <minSdk> <targetSdk>
#                           <default supabase.url> <default supabase.anonKey>
set -euo pipefail
for tool in aapt unzip javac; do
  command -v "$tool" >/dev/null || { echo "android-prepare.sh: $tool not found (see install-build-deps.sh)" >&2; exit 1; }
done
BASE=$1 FRAMEWORK=$2 PKG=$3 MIN_SDK=$4 TARGET_SDK=$5 SUPABASE_URL=$6 SUPABASE_ANON_KEY=$7
T=$BASE/target X=$BASE/target/aar-x GEN=$BASE/target/generated-sources/r
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for scope in main test; do
  dest=$T/classes; [ "$scope" = test ] && dest=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    d=$X/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2's shorthand <id name="x"/> -> aapt v1's <item name="x" type="id"/>
      find "$d/res" -path '*/values*/*.xml' -exec \
        sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done

manifest=$T/AndroidManifest.xml
sed "s/\${applicationId}/$PKG/g" "$BASE/src/main/AndroidManifest.xml" > "$manifest"
if ! grep -q 'package="' "$manifest"; then
  sed -i "0,/<manifest\b/s//<manifest package=\"$PKG\"/" "$manifest"
fi

assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi

aapt package -f -m --auto-add-overlay \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M "$manifest" -S "$BASE/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$GEN" -F "$T/resources.ap_"

prop() { sed -n "s/^[[:space:]]*$1[[:space:]]*=[[:space:]]*//p" "$BASE/local.properties" 2>/dev/null | tail -n1; }
SUPABASE_URL=$(prop 'supabase\.url' || true); SUPABASE_URL=${SUPABASE_URL:-$6}
SUPABASE_ANON_KEY=$(prop 'supabase\.anonKey' || true); SUPABASE_ANON_KEY=${SUPABASE_ANON_KEY:-$7}
mkdir -p "$GEN/${PKG//.//}"
cat > "$GEN/${PKG//.//}/BuildConfig.java" <<JAVA
package $PKG;

public final class BuildConfig {
  public static final String SUPABASE_URL = "$SUPABASE_URL";
  public static final String SUPABASE_ANON_KEY = "$SUPABASE_ANON_KEY";
}
JAVA

find "$GEN" -name R.java -o -name BuildConfig.java > "$T/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
