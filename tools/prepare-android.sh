#!/bin/sh
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so each AAR that
# maven-dependency-plugin copied to target/aars is opened here; its classes go into target/classes
# and its resources join the app's in one aapt run, which writes the R classes (app and libraries)
# and the resource APK that Robolectric loads.
set -e
TARGET=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $TARGET/classes $TARGET/aar $TARGET/src
RES_ARGS=""
PACKAGES="app.player"
for aar in $TARGET/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$TARGET/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $TARGET/classes 
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $TARGET/classes ; done
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    # Debian's framework-res is Android 10's: resource folders for newer API levels name
    # attributes it lacks, and no device of that level is emulated here.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    # aapt (v1) knows ids only as <item type="id">; newer AARs write them as <id>.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    # Attributes that Android 10's framework-res lacks (its styleable entries go; the framework's own
    # code reads them on the emulated API level).
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:\(lStar\)"/d' {} +
    RES_ARGS="$RES_ARGS -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
  fi
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -J $TARGET/src -M src/main/AndroidManifest.xml -S src/main/res $RES_ARGS \
  $ASSETS -I $FRAMEWORK --extra-packages "$PACKAGES" -F $TARGET/resources.ap_
# Robolectric reads the app's manifest, resources and assets from this file on the test class path.
mkdir -p $TARGET/test-classes/com/android/tools
BASEDIR=$(pwd)
cat > $TARGET/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_resource_apk=$BASEDIR/$TARGET/resources.ap_
android_merged_assets=$BASEDIR/src/main/assets
android_custom_package=app.syvoro
PROPS
