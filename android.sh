# Unpacks the AARs' classes and runs Debian's aapt over the app's and the libraries' resources.
# Usage: android.sh BUILD_DIR [test]
set -e
T=$1
mkdir -p $T/classes $T/test-classes
if [ "$2" = test ]; then
  for a in $T/aar-test/*.aar; do unzip -qo -d $T/x $a classes.jar && unzip -qo $T/x/classes.jar -d $T/test-classes; done
  exit 0
fi
rm -rf $T/res-libs $T/x; mkdir -p $T/res-libs $T/generated-sources/r
pkgs=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); rm -rf $T/x; unzip -qo $a -d $T/x
  [ -f $T/x/classes.jar ] && unzip -qo $T/x/classes.jar -d $T/classes
  [ -d $T/x/res ] && cp -r $T/x/res $T/res-libs/$n
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $T/x/AndroidManifest.xml | cut -d'"' -f2)"
done
find $T/res-libs -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
# The app's own R classes are committed; aapt writes R only for the library packages.
pkgs=${pkgs#:}; first=${pkgs%%:*}; rest=${pkgs#*:}
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $(for d in $T/res-libs/*; do echo -n "-S $d "; done) \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --custom-package $first --extra-packages $rest -F $T/resources.ap_
