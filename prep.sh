#!/bin/bash
set -e
T=$PWD/target X=androidx
C=$T/classes A=$T/aar
rm -rf $C/ph
mkdir -p $C/com/android/tools $A $T/gen
for d in $X.activity:1.9.3:activity{,-compose} $X.arch.core:2.2.0:core-{runtime,common} \
  $X.compose.{animation:1.7.6:animation{,-core},foundation:1.7.6:foundation{,-layout},runtime:1.7.6:runtime{,-saveable}}-android \
  $X.compose.material:1.7.6:material-{icons-core,ripple}-android $X.compose.material3:1.3.1:material3-android \
  $X.compose.ui:1.7.6:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4}-android $X.core:1.13.1:core{,-ktx} \
  $X.customview:1.0.0:customview-poolingcontainer $X.tracing:1.1.0:tracing $X.emoji2:1.3.0:emoji2 \
  $X.lifecycle:2.8.7:lifecycle-{common-jvm,runtime{,-compose}-android,viewmodel{,-compose}-android,viewmodel-savedstate} \
  $X.navigation:2.8.5:navigation-{common,compose,runtime} $X.savedstate:1.2.1:savedstate \
  $X.collection:1.4.4:collection-jvm $X.test:1.7.0:core $X.test:1.8.0:monitor $X.test.espresso:3.7.0:espresso-{core,idling-resource} $X.test.ext:1.3.0:junit \
  org.hamcrest:1.3:hamcrest-library org.jetbrains.kotlinx:1.10.2:kotlinx-coroutines-{android,core-jvm,test-jvm} \
  org.jetbrains.kotlinx:1.9.0:kotlinx-serialization-{json,core}-jvm org.jetbrains.kotlin:2.3.21:kotlin-stdlib
do
  IFS=: read g v a <<<$d
  for x in aar jar; do
    f=~/.m2/repository/${g//.//}/$a/$v/$a-$v.$x
    [ -s $f ] || curl -sfo $f --create-dirs https://repo1.maven.org/maven2/${f#*repository/} || continue
    [ $x = jar ] && unzip -qo $f -d $C || { unzip -qo $f -d $A/$a-$v; find $A/$a-$v -name '*.jar' -exec unzip -qo {} -d $C \; ; }
    break
  done
done
find $A -path '*/res/*.xml' | xargs sed -i -e 's/<id name=/<item type="id" name=/' -e /android:lStar/d
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml $(ls -d $A/*/res | sed 's/^/-S /') --auto-add-overlay \
  --extra-packages $(grep -ho 'package="[^"]*"' $A/*/AndroidManifest.xml | cut -d'"' -f2 | paste -sd:) \
  --custom-package $X.core -I /usr/share/android-framework-res/framework-res.apk -F $T/res.apk
javac -nowarn -d $C $(find $T/gen -name R.java)
echo -e "android_merged_manifest=$PWD/src/main/AndroidManifest.xml\nandroid_resource_apk=$T/res.apk" >$C/com/android/tools/test_config.properties
