<?xml version="1.0" encoding="UTF-8"?>
<!-- SellaFen voice mode (MusicXML 1.0/1.1, TypeMelody > 4): the same layout as ElvaVo's voice sheet,
     a measure's content in tmp-melody beside empty righthand/lefthand, which SellaFen reads unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="tenzi9n58mp30_mxml200_nedo.xsl"/>
</xsl:stylesheet>
