#!/usr/bin/env bash
# Called by maven-antrun-plugin in the generate-sources phase (see pom.xml); every input comes from the
# environment.  Turns the AARs that maven-dependency-plugin copied to $TARGET/aar/{main,test} into what
# kotlinc, javac and Robolectric need:
#   1. unpacks each AAR to $TARGET/aar/<scope>/<name>/ and unzips its classes.jar (and libs/*.jar) into
#      $CLASSES (main AARs) or $TEST_CLASSES (test-only AARs, e.g. androidx.test:monitor);
#   2. runs aapt (Debian's aapt 10 with the API-29 framework-res.apk) over $RES plus every AAR's res/,
#      patching the few AAR resource constructs aapt 10 cannot compile;
#   3. writes R.java for every library package that has resources (aapt --extra-packages) to
#      $TARGET/generated-sources/aapt.  If the app keeps a checked-in R.java ($JAVA_SRC/<package>/R.java),
#      its ids are pinned with a generated public.xml, aapt's own app R is compared with it and dropped;
#      otherwise aapt's app R is used;
#   4. writes the binary resource apk $TARGET/aapt/resources.ap_ and Robolectric's
#      $TEST_CLASSES/com/android/tools/test_config.properties; the apk also holds src/main/assets.
set -euo pipefail

: "${TARGET:?}" "${MANIFEST:?}" "${RES:?}" "${FRAMEWORK_APK:?}" "${JAVA_SRC:?}" "${CLASSES:?}" "${TEST_CLASSES:?}"
AAPT=${AAPT:-aapt}

die() { echo "prepare-android: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null || die "'$AAPT' not found: apt-get install aapt android-framework-res"
[ -f "$FRAMEWORK_APK" ] || die "$FRAMEWORK_APK not found: apt-get install android-framework-res"
[ -f "$MANIFEST" ] || die "no manifest at $MANIFEST"

# unzip if present, else the JDK's jar tool
unzip_to() { # archive dest [classes]   ("classes": skip manifest / module-info / multi-release parts)
  local archive=$1 dest=$2 mode=${3:-}
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then
    if [ "$mode" = classes ]; then
      unzip -qo "$archive" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d "$dest" || [ $? -eq 11 ]
    else
      unzip -qo "$archive" -d "$dest"
    fi
  else
    local abs; abs=$(cd "$(dirname "$archive")" && pwd)/$(basename "$archive")
    (cd "$dest" && "${JDK_HOME:-$JAVA_HOME}/bin/jar" xf "$abs")
    [ "$mode" = classes ] && rm -rf "$dest/module-info.class" "$dest/META-INF/versions"
  fi
  return 0
}

# ---- 1. unpack AARs, classes into the class directories ----------------------------------------------
for scope in main test; do
  dir=$TARGET/aar/$scope
  [ -d "$dir" ] || continue
  out=$CLASSES; [ $scope = test ] && out=$TEST_CLASSES
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    x=${aar%.aar}
    if [ ! -f "$x/.unpacked" ] || [ "$aar" -nt "$x/.unpacked" ]; then
      rm -rf "$x"; unzip_to "$aar" "$x"; touch "$x/.unpacked"
    fi
    mark=$out/.aar-classes/$(basename "$x")
    if [ ! -f "$mark" ] || [ "$x/.unpacked" -nt "$mark" ]; then
      for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip_to "$jar" "$out" classes; fi
      done
      mkdir -p "$out/.aar-classes"; touch "$mark"
    fi
  done
done

# ---- 2. resources --------------------------------------------------------------------------------------
work=$TARGET/aapt
rm -rf "$work"; mkdir -p "$work/libres" "$work/public/values" "$work/r"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
[ -n "$pkg" ] || die "no package= in $MANIFEST"

res_args=()
[ -d "$RES" ] && res_args+=(-S "$RES")
# src/main/assets beside the manifest goes into the resource apk, where Robolectric's AssetManager reads it
assets=$(dirname "$MANIFEST")/assets
[ -d "$assets" ] && res_args+=(-A "$assets")
# a checked-in R.java pins the app's ids: turn it into public.xml (type/name/id of every field res/ defines)
checked_in_r=$JAVA_SRC/${pkg//.//}/R.java
if [ -f "$checked_in_r" ]; then
  # R field names have '.' turned into '_' (style Theme.Foo -> Theme_Foo): map back via the style names in res/
  styles=$(cat "$RES"/values*/*.xml 2>/dev/null | grep -o '<style[^>]*name="[^"]*"' | sed 's/.*name="\([^"]*\)"/\1/' | sort -u || true)
  # pin only what res/ defines ("type name" lines; R field names, so '.' in style names becomes '_')
  defined=$( { cat "$RES"/values*/*.xml 2>/dev/null \
                 | grep -oE '<(string|color|style|dimen|bool|integer|plurals)[[:space:]][^>]*name="[^"]+"' \
                 | sed -E 's/^<([a-z]+)[[:space:]].*name="([^"]+)"/\1 \2/' || true
               for d in "$RES"/*/; do
                 [ -d "$d" ] || continue; t=$(basename "$d"); t=${t%%-*}; [ "$t" = values ] && continue
                 for f in "$d"*; do n=$(basename "$f"); echo "$t ${n%%.*}"; done
               done; } | tr '.' '_' | sort -u)
  STYLES=$styles DEFINED=$defined awk '
    BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"
            n = split(ENVIRON["DEFINED"], d, "\n"); for (i = 1; i <= n; i++) def[d[i]] = 1
            n = split(ENVIRON["STYLES"], s, "\n"); for (i = 1; i <= n; i++) { u = s[i]; gsub(/\./, "_", u); real[u] = s[i] } }
    /static final class [a-z_]+/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
    /static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ {
      match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
      if (!((type " " name) in def)) next
      if (type == "style" && (name in real)) name = real[name]
      match($0, /0x[0-9a-fA-F]+/); printf "    <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, substr($0, RSTART, RLENGTH)
    }
    END { print "</resources>" }' "$checked_in_r" > "$work/public/values/public.xml"
  res_args+=(-S "$work/public")
fi

# library res/ (copied, then patched for aapt 10) and the packages that need an R class
extra=()
for x in "$TARGET"/aar/main/*/; do
  x=${x%/}
  lp=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    cp -r "$x/res" "$work/libres/$(basename "$x")"
    res_args+=(-S "$work/libres/$(basename "$x")")
  fi
  # libraries read their own R (R.txt lists what); aapt writes a full R for each extra package
  if [ -s "$x/R.txt" ] && [ -n "$lp" ] && [ "$lp" != "$pkg" ]; then extra+=("$lp"); fi
done
# aapt 10 does not know the aapt2 shorthand <id name="x"/>
find "$work/libres" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +

# known case up front (saves an aapt run); the retry loop below handles any other such attribute
find "$work/libres" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +

# aapt reads a copy of the manifest: attributes newer than API 29 are dropped from it (retry loop below)
cp "$MANIFEST" "$work/AndroidManifest.xml"
run_aapt() {
  "$AAPT" package -f -m --auto-add-overlay \
    -M "$work/AndroidManifest.xml" "${res_args[@]}" -I "$FRAMEWORK_APK" \
    ${extra:+--extra-packages "$(IFS=:; echo "${extra[*]}")"} \
    -J "$work/r" -F "$work/resources.ap_" > "$work/aapt.log" 2>&1
}
# framework attributes newer than API 29 (e.g. android:lStar, API 31, in androidx.core's
# ColorStateListItem styleable) are unknown to the API-29 framework-res.apk: drop their <attr> references
# from the libraries' styleables and retry.  (core only reads ColorStateListItem_android_lStar in its
# compat color-state-list inflater, which is used below API 31 only.)
for attempt in 1 2 3 4 5 6 7 8 9 10; do
  if run_aapt; then break; fi
  missing=$(sed -n 's/.*unable to find attribute android:\([A-Za-z0-9_]*\).*/\1/p' "$work/aapt.log" | sort -u)
  newer=$(sed -n "s/.*No resource identifier found for attribute '\([A-Za-z0-9_]*\)' in package 'android'.*/\1/p" "$work/aapt.log" | sort -u)
  for a in $newer; do
    echo "prepare-android: dropping android:$a (not in the API-29 framework) from aapt's copy of the manifest"
    sed -i -E "s/android:$a=\"[^\"]*\"//" "$work/AndroidManifest.xml"
  done
  missing="$missing $newer"
  if [ -z "${missing// /}" ] || [ $attempt = 10 ]; then cat "$work/aapt.log" >&2; die "aapt failed"; fi
  for a in $(sed -n 's/.*unable to find attribute android:\([A-Za-z0-9_]*\).*/\1/p' "$work/aapt.log" | sort -u); do
    echo "prepare-android: dropping android:$a (not in the API-29 framework) from library styleables"
    find "$work/libres" -path '*/values*/*.xml' -exec sed -i "/<attr name=\"android:$a\"[[:space:]]*\/>/d" {} +
  done
done
grep -v '^$' "$work/aapt.log" || true

# ---- 3. R classes ----------------------------------------------------------------------------------------
gen=$TARGET/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
cp -r "$work/r/." "$gen/"
if [ -f "$checked_in_r" ]; then
  # the checked-in R stays the app's R: check that aapt assigned its ids to all res/ defines, then drop aapt's copy
  want=$(awk '/static final class [a-z_]+/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
              /static (final )?int [A-Za-z0-9_]+ *= *0x/ { gsub(/[ ;]/, ""); sub(/.*int/, ""); print t "." $0 }' "$checked_in_r" | sort)
  got=$(awk '/static final class [a-z_]+/ { match($0, /class [a-z_]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
             /static (final )?int [A-Za-z0-9_]+ *= *0x/ { gsub(/[ ;]/, ""); sub(/.*int/, ""); print t "." $0 }' "$gen/${pkg//.//}/R.java" | sort)
  want=$(echo "$want" | while IFS=. read -r t rest; do
           if grep -qx "$t ${rest%%=*}" <<<"$defined"; then echo "$t.$rest"; fi; done)
  diff=$(comm -23 <(echo "$want") <(echo "$got"))
  [ -z "$diff" ] || die "aapt ids differ from the checked-in $checked_in_r: $diff"
  rm "$gen/${pkg//.//}/R.java"
fi

# ---- 4. Robolectric binary resources -------------------------------------------------------------------
mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$work/resources.ap_
android_custom_package=$pkg
EOF
appr="aapt's R"; [ -f "$checked_in_r" ] && appr="checked-in R.java (ids verified)"
echo "prepare-android: $(ls "$TARGET"/aar/main/*.aar 2>/dev/null | wc -l) AARs; app R: $appr; R for ${#extra[@]} library packages; $work/resources.ap_"
