#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path,
# makes R with Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's config.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools

RES_ARGS=(-S src/main/res)
LIB_PACKAGES=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && (unzip -qq -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true)
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (unzip -qq -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true)
    done
    if [ -d "$dir/res" ]; then
        rm -rf "$dir"/res/*-v3[1-9]
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
            -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        RES_ARGS+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        LIB_PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_

# Library code reads <library package>.R: each is a view onto the app's R.
APP_R=$T/generated-sources/r/com/mimemex/R.java
sed -i -E 's/public static final class/public static class/' $APP_R
TYPES=$(sed -n 's/.*public static class \([a-z_]*\) .*/\1/p' $APP_R)
for pkg in $(printf '%s\n' "${LIB_PACKAGES[@]}" | sort -u); do
    [ "$pkg" = com.mimemex ] && continue
    out=$T/generated-sources/r/${pkg//.//}
    mkdir -p "$out"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for t in $TYPES; do echo "    public static class $t extends com.mimemex.R.$t {}"; done
        echo "}"
    } > "$out/R.java"
done

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mimemex
PROPS
