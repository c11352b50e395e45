// Stands in for Google Places' place database (not served): the small list of places the
// stand-in ships, and the search over it by the typed words and the area that comes first.
package com.google.android.libraries.places.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Places answers from Google's servers; here every answer comes from the twenty lines of LIST,
 * parsed once when the class loads, and a place's id is its first field rather than a real Places
 * id.
 */
final class PlaceBook {
    // id | name (empty for a street address) | street | street, short | number (empty: s/n) |
    // district | city | state | state code | postal code | latitude | longitude
    private static final String LIST = """
            sp-masp|MASP - Museu de Arte de São Paulo|Avenida Paulista|Av. Paulista|1578|Bela Vista|São Paulo|São Paulo|SP|01310-200|-23.5614|-46.6559
            sp-paulista-1000||Avenida Paulista|Av. Paulista|1000|Bela Vista|São Paulo|São Paulo|SP|01310-100|-23.5648|-46.6520
            sp-augusta-1500||Rua Augusta|R. Augusta|1500|Consolação|São Paulo|São Paulo|SP|01304-001|-23.5560|-46.6586
            sp-ibirapuera|Parque Ibirapuera|Avenida Pedro Álvares Cabral|Av. Pedro Álvares Cabral||Vila Mariana|São Paulo|São Paulo|SP|04094-050|-23.5874|-46.6576
            sp-luz|Estação da Luz|Praça da Luz|Praça da Luz|1|Luz|São Paulo|São Paulo|SP|01120-010|-23.5347|-46.6354
            sp-mercadao|Mercado Municipal de São Paulo|Rua da Cantareira|R. da Cantareira|306|Centro Histórico de São Paulo|São Paulo|São Paulo|SP|01024-000|-23.5417|-46.6297
            sp-sirio|Hospital Sírio-Libanês|Rua Dona Adma Jafet|R. Dona Adma Jafet|91|Bela Vista|São Paulo|São Paulo|SP|01308-050|-23.5573|-46.6535
            sp-eldorado|Shopping Eldorado|Avenida Rebouças|Av. Rebouças|3970|Pinheiros|São Paulo|São Paulo|SP|05402-600|-23.5729|-46.6960
            sp-pacaembu|Estádio do Pacaembu|Praça Charles Miller|Praça Charles Miller||Pacaembu|São Paulo|São Paulo|SP|01234-010|-23.5475|-46.6654
            sp-tiete|Terminal Rodoviário Tietê|Avenida Cruzeiro do Sul|Av. Cruzeiro do Sul|1800|Santana|São Paulo|São Paulo|SP|02031-000|-23.5163|-46.6253
            sp-congonhas|Aeroporto de Congonhas|Avenida Washington Luís|Av. Washington Luís||Vila Congonhas|São Paulo|São Paulo|SP|04626-911|-23.6261|-46.6564
            sp-guarulhos|Aeroporto Internacional de Guarulhos|Rodovia Hélio Smidt|Rod. Hélio Smidt||Cumbica|Guarulhos|São Paulo|SP|07190-100|-23.4356|-46.4731
            rj-santos-dumont|Aeroporto Santos Dumont|Praça Senador Salgado Filho|Praça Sen. Salgado Filho||Centro|Rio de Janeiro|Rio de Janeiro|RJ|20021-340|-22.9105|-43.1631
            rj-maracana|Estádio do Maracanã|Avenida Presidente Castelo Branco|Av. Pres. Castelo Branco||Maracanã|Rio de Janeiro|Rio de Janeiro|RJ|20271-130|-22.9121|-43.2302
            rj-rodoviaria|Rodoviária do Rio|Avenida Francisco Bicalho|Av. Francisco Bicalho|1|Santo Cristo|Rio de Janeiro|Rio de Janeiro|RJ|20220-310|-22.8986|-43.2094
            rj-copacabana|Praia de Copacabana|Avenida Atlântica|Av. Atlântica||Copacabana|Rio de Janeiro|Rio de Janeiro|RJ|22070-000|-22.9711|-43.1822
            bh-mercado|Mercado Central de Belo Horizonte|Avenida Augusto de Lima|Av. Augusto de Lima|744|Centro|Belo Horizonte|Minas Gerais|MG|30190-922|-19.9227|-43.9434
            bh-liberdade|Praça da Liberdade|Praça da Liberdade|Praça da Liberdade||Funcionários|Belo Horizonte|Minas Gerais|MG|30140-010|-19.9320|-43.9380
            ct-botanico|Jardim Botânico de Curitiba|Rua Engenheiro Ostoja Roguski|R. Eng. Ostoja Roguski||Jardim Botânico|Curitiba|Paraná|PR|80210-390|-25.4429|-49.2389
            df-congresso|Congresso Nacional|Praça dos Três Poderes|Praça dos Três Poderes||Zona Cívico-Administrativa|Brasília|Distrito Federal|DF|70160-900|-15.7998|-47.8645
            """;

    private static final class Entry {
        final String[] f;
        final String name, address, secondary, words;
        final LatLng latLng;

        Entry(String line) {
            f = line.split("\\|", -1);
            String street = f[3] + ", " + (f[4].isEmpty() ? "s/n" : f[4]);
            String area = f[5] + ", " + f[6] + " - " + f[8];
            name = f[1].isEmpty() ? street : f[1];
            address = street + " - " + area + ", " + f[9] + ", Brasil";
            // As in Places, a street address shows its area below, a business its whole address.
            secondary = f[1].isEmpty() ? area + ", Brasil" : street + " - " + area + ", Brasil";
            words = " " + String.join(" ", fold(String.join(" ", f[1], f[2], f[3], f[4], f[5], f[6], f[8])).split("[^\\p{L}\\p{N}]+")) + " ";
            latLng = new LatLng(Double.parseDouble(f[10]), Double.parseDouble(f[11]));
        }
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    static {
        for (String line : LIST.split("\n")) if (!line.isBlank()) ENTRIES.add(new Entry(line.trim()));
    }

    private PlaceBook() {}

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Up to five places having every typed word as the start of one of theirs; those in the bias box first, then the nearest to its middle. */
    static List<AutocompletePrediction> search(String query, LocationBias bias) {
        List<AutocompletePrediction> found = new ArrayList<>();
        if (query == null || query.isBlank()) return found;
        String[] typed = fold(query).trim().split("[^\\p{L}\\p{N}]+");
        List<Entry> hits = new ArrayList<>();
        for (Entry e : ENTRIES) {
            boolean all = true;
            // A typed word matches when some word of the place starts with it, with accents and
            // case folded away. For example, "paulista 1000" keeps only sp-paulista-1000, because
            // the museum on the same avenue has the number 1578. An empty token, left by leading
            // punctuation, matches every place.
            for (String w : typed) all &= w.isEmpty() || e.words.contains(" " + w);
            if (all) hits.add(e);
        }
        // The bias only orders the hits and never drops one. Any bias that is not a
        // RectangularBounds, null included, leaves the hits in LIST order.
        if (bias instanceof RectangularBounds) {
            RectangularBounds box = (RectangularBounds) bias;
            double s = Math.min(box.getSouthwest().latitude, box.getNortheast().latitude), n = Math.max(box.getSouthwest().latitude, box.getNortheast().latitude);
            double w = Math.min(box.getSouthwest().longitude, box.getNortheast().longitude), e = Math.max(box.getSouthwest().longitude, box.getNortheast().longitude);
            // Longitude gaps are scaled by the cosine of the box's middle latitude, so a degree
            // east-west counts for less than a degree north-south. Near -23.5 that factor is about
            // 0.917.
            double lat = (s + n) / 2, lng = (w + e) / 2, k = Math.cos(Math.toRadians(lat));
            hits.sort(Comparator.<Entry>comparingInt(x -> x.latLng.latitude >= s && x.latLng.latitude <= n && x.latLng.longitude >= w && x.latLng.longitude <= e ? 0 : 1)
                    .thenComparingDouble(x -> Math.hypot(x.latLng.latitude - lat, (x.latLng.longitude - lng) * k)));
        }
        for (Entry e : hits.subList(0, Math.min(5, hits.size())))
            found.add(AutocompletePrediction.builder(e.f[0]).setPrimaryText(e.name).setSecondaryText(e.secondary).setQuery(query).build());
        return found;
    }

    /** The place with this id and only the fields asked for, or null when the list has no such place. */
    static Place details(String placeId, List<Place.Field> fields) {
        for (Entry e : ENTRIES) {
            if (!e.f[0].equals(placeId)) continue;
            Place.Builder p = Place.builder();
            if (fields.contains(Place.Field.ID)) p.setId(e.f[0]);
            if (fields.contains(Place.Field.NAME)) p.setName(e.name);
            if (fields.contains(Place.Field.ADDRESS)) p.setAddress(e.address);
            if (fields.contains(Place.Field.LAT_LNG)) p.setLatLng(e.latLng);
            if (fields.contains(Place.Field.ADDRESS_COMPONENTS)) {
                List<AddressComponent> parts = new ArrayList<>();
                if (!e.f[4].isEmpty()) parts.add(part(e.f[4], e.f[4], "street_number"));
                parts.add(part(e.f[2], e.f[3], "route"));
                parts.add(part(e.f[5], e.f[5], "sublocality_level_1", "sublocality", "political"));
                parts.add(part(e.f[6], e.f[6], "administrative_area_level_2", "political"));
                parts.add(part(e.f[7], e.f[8], "administrative_area_level_1", "political"));
                parts.add(part("Brasil", "BR", "country", "political"));
                parts.add(part(e.f[9], e.f[9], "postal_code"));
                p.setAddressComponents(AddressComponents.newInstance(parts));
            }
            return p.build();
        }
        return null;
    }

    private static AddressComponent part(String name, String shortName, String... types) {
        return AddressComponent.builder(name, Arrays.asList(types)).setShortName(shortName).build();
    }
}
